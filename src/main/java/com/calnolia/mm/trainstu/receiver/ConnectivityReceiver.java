/*
 * When a network is available, sends PushService a RESET, which drops the current worker and
 * builds a new one even with unchanged settings, so a fresh socket opens on the new network.
 */
package com.calnolia.mm.trainstu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnolia.mm.trainstu.service.PushService;
import com.calnolia.mm.trainstu.ui.BaseActivity;

/**
 * 网络切换时，重置长连接及通知服务
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (BaseActivity.isNetworkAvailable(context)) {
			Intent conn = new Intent(context,PushService.class);
			conn.putExtra("ACTION", "RESET");
			context.startService(conn);
		}
	}	
}
