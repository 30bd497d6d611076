/*
 * Starts PushService with a HEARTBEAT action on every broadcast it gets, with no network check, so
 * the service is created and builds its worker from saved settings.
 */
package com.calnolia.mm.trainstu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnolia.mm.trainstu.service.PushService;

/**
 * 设备启动完毕后，启动长连接心跳及通知服务
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent boot = new Intent(context,PushService.class);
		boot.putExtra("ACTION", "HEARTBEAT");
		context.startService(boot);
	}	
}
