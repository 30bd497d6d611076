/*
 * Receives the alarm PushService repeats every 150 seconds and, only while a network is available,
 * sends a HEARTBEAT so the service rebuilds a changed worker and takes its wake lock.
 */
package com.calnolia.mm.trainstu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnolia.mm.trainstu.service.PushService;
import com.calnolia.mm.trainstu.ui.BaseActivity;

/**
 * 心跳触发，发送心跳到长连接及通知服务
 */
public class TickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (BaseActivity.isNetworkAvailable(context)) {
			Intent beat = new Intent(context,PushService.class);
			beat.putExtra("ACTION", "HEARTBEAT");
			context.startService(beat);
		}
	}	
}
