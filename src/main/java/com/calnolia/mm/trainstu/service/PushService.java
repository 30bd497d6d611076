/*
 * Background service that owns the NodeWorker, a partial wake lock and a 150-second wakeup alarm.
 * Intents carry an ACTION extra. HEARTBEAT and RESET build the worker from the DefaultAccount
 * preferences, then take the wake lock, which the worker releases after each loop pass. NOTIFY
 * comes from the worker and turns 0x20 payloads into commands that save a URL and show a
 * notification. onCreate posts a fixed notification with id 0, and onDestroy cancels it.
 */
package com.calnolia.mm.trainstu.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.calnolia.mm.trainstu.R;
import com.calnolia.mm.trainstu.codec.ApiCodec;
import com.calnolia.mm.trainstu.receiver.TickReceiver;
import com.calnolia.mm.trainstu.ui.LoginUI;

import java.net.URLDecoder;
import java.util.HashMap;

public class PushService extends Service {
	protected PendingIntent alarmIntent;
	protected TickReceiver tickReceiver = new TickReceiver();

	PowerManager.WakeLock wakeLock;
	NodeWorker worker;

	protected synchronized void restartConnection() {
		try {
			// MODE_MULTI_PROCESS makes these reads see values another process wrote.
			SharedPreferences prefs = getSharedPreferences("DefaultAccount", Context.MODE_MULTI_PROCESS);
			String ip = prefs.getString("PUSH_IP","");
			String portStr = prefs.getString("PUSH_PORT","");
			String uuid = prefs.getString("UUID","");
			// Settings count only when IP and port are non-blank and the UUID is exactly 32
			// characters, the 16 bytes NodeWorker sends as hex; otherwise nothing changes and any
			// running worker keeps going.
			if (ip == null || ip.trim().length() == 0 ||
			    portStr == null || portStr.trim().length() == 0 ||
			    uuid == null || uuid.trim().length() != 32) {
				return;
			}

			if (worker != null) {
				// The port is compared as text, so "8000" matches port 8000 but "08000" forces a
				// rebuild.
				if (ip.equals(worker.getHost()) && /* 简单字符串内容比较而不是对象引用 */
					uuid.equals(worker.getUuid()) &&
					portStr.equals(""+worker.getPort())) {
					// 不需要刷新
					return;
				}
				try {
					worker.stop();
				} catch (Exception e) {}
			}

			worker = new NodeWorker();
			worker.setContext(this);
			worker.setHost(ip);
			// A non-numeric port throws here; the catch stops and drops the half-built worker,
			// leaving none.
			worker.setPort(Integer.parseInt(portStr));
			worker.setUuid(uuid);
			worker.start();
		} catch (Exception e) {
			if (worker != null) {
				try {
					worker.stop();
				} catch (Exception ex) {}
				worker = null;
			}
		}
	}

	public void showNotification(int id, String title, String content, String tickerText) {
	    NotificationManager notificationManager = (NotificationManager)
	    		getSystemService(NOTIFICATION_SERVICE);
	    // set up pending intent
	    Notification notification = new Notification();
	    // Tapping opens LoginUI; FLAG_ONE_SHOT lets the PendingIntent fire only once.
	    Intent intent = new Intent(this, LoginUI.class);
	    PendingIntent contentIntent =
	            PendingIntent.getActivity(this, 0, intent,
	                    PendingIntent.FLAG_ONE_SHOT);
	    notification.contentIntent = contentIntent;
	    // set up notification properties
	    notification.setLatestEventInfo(this, title, content, contentIntent);
	    notification.defaults = Notification.DEFAULT_ALL;
	    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.icon = R.drawable.ic_launcher;
	    notification.when = System.currentTimeMillis();
	    notification.tickerText = tickerText;
	    // Every call in this service passes id 0x20, so a new pushed notification replaces the one
	    // still shown.
	    notificationManager.notify(id, notification);
	}

	public void saveNtfUrl(String ntfUrl) {
		if (ntfUrl != null && ntfUrl.trim().length() != 0) {
			SharedPreferences.Editor editor = getSharedPreferences("DefaultAccount", Context.MODE_MULTI_PROCESS).edit();
			editor.putString("NTFURL", ntfUrl);
			// commit writes synchronously before returning.
			editor.commit();
		}
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	protected void handleCommand(HashMap params) {
		if (params == null || !params.containsKey("cmd"))
			return;
		String cmd = (String) params.get("cmd");
		// 'ntfurl' needs non-blank title, content and url, and a missing or blank 'tt' ticker
		// falls back to the title; 'cmd=ntfurl|title=Exam|content=Room 3|url=a%2Bb%20c' saves 'a+b
		// c' and shows 'Exam'.
		if ("ntfurl".equalsIgnoreCase(cmd)) {
			String title = (String) params.get("title");
			String content = (String) params.get("content");
			String ticker = (String) params.get("tt");
			String url = (String) params.get("url");
			if (title == null || content == null || url == null ||
				title.trim().length() == 0 || content.trim().length() == 0 ||
				url.trim().length() == 0)
				return;
			if (ticker == null || ticker.trim().length() == 0)
				ticker = title;
			String decodedurl;
			try {
				// The url arrives percent-encoded, since splitToMap would cut a raw '=' out of it;
				// a malformed escape throws and drops the whole command.
				decodedurl = URLDecoder.decode(url,"UTF-8");
			} catch (Exception e) {
				return;
			}
			saveNtfUrl(decodedurl);
			showNotification(0x20, title, content, ticker);
		}
		else if ("ntf".equalsIgnoreCase(cmd)) {
			String title = (String) params.get("title");
			String content = (String) params.get("content");
			String ticker = (String) params.get("tt");
			if (title == null || content == null ||
				title.trim().length() == 0 || content.trim().length() == 0)
				return;
			if (ticker == null || ticker.trim().length() == 0)
				ticker = title;
			showNotification(0x20, title, content, ticker);
		}
	}

	public synchronized void releaseWakeLock() {
		// Checking isHeld first avoids the exception a reference-counted lock throws when released
		// unheld.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	protected void scheduleTick() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, TickReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later call
		// replaces the alarm instead of adding a second one.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP fires from now and then every 150 000 ms, waking the device to broadcast to
		// TickReceiver.
		am.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(),
				150 * 1000,
				alarmIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	  @Override
	public void onCreate() {
		  super.onCreate();
		  this.scheduleTick();
		  // get PowerManager wake lock
		  PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		  // The partial lock keeps the CPU running while the worker talks to the server; each
		  // HEARTBEAT or RESET acquires it and the worker releases it.
		  wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushService");
		  try {
			  restartConnection();
		  } catch (Exception e) { e.printStackTrace(); }
		  // set up notification
		  NotificationManager notificationManager = (NotificationManager)
		      getSystemService(NOTIFICATION_SERVICE);
		    Notification notification = new Notification();
		    Intent intent = new Intent(this, LoginUI.class);
		    PendingIntent contentIntent =
		    		PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    notification.contentIntent = contentIntent;
		  notification.setLatestEventInfo(this, getString(R.string.app_name),
				  "正在运行", contentIntent);
		  notification.icon = R.drawable.ic_launcher;
		  notification.when = System.currentTimeMillis();
		  notification.tickerText = getString(R.string.app_name) + "正在运行";
		  notificationManager.notify(0, notification);
	}

    @Override
	public void onDestroy() {
        super.onDestroy();
	    NotificationManager notificationManager = (NotificationManager)
	      getSystemService(NOTIFICATION_SERVICE);
	    notificationManager.cancel(0);
	    releaseWakeLock();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system sends a null intent when it restarts the sticky service; it is ignored.
		if (intent == null)
			return START_STICKY;

		Log.i("PushService", "enter PushService");

		String action = intent.getStringExtra("ACTION");
		if (action == null)
			action = "";

		if (action.equals("HEARTBEAT")) {
			this.restartConnection();
			// The lock is taken only when a worker exists and the lock is free; if it is already
			// held, this call releases it instead of adding a second hold.
			if (this.worker == null || this.wakeLock == null || this.wakeLock.isHeld())
				releaseWakeLock();
			else
				this.wakeLock.acquire();
		}

		// RESET discards the worker first, so restartConnection builds a new one even when the
		// settings match.
		if (action.equals("RESET")) {
			// 终止掉当前的线程
			try {
				this.worker.stop();
			} catch (Exception e) { }
			this.worker = null;
			// 重新建立连接
			this.restartConnection();
			if (this.worker == null || this.wakeLock == null || this.wakeLock.isHeld())
				releaseWakeLock();
			else
				this.wakeLock.acquire();
		}

		if (action.equals("NOTIFY")) {
			String type = intent.getStringExtra("type");
			if (type == null)
				type = "";
			if (type.equalsIgnoreCase("0x10")) {
				// 心跳包，不用处理
			}
			if (type.equalsIgnoreCase("0x11")) {
				intent.getLongExtra("data", 0l);
			}
			if (type.equalsIgnoreCase("0x20")) {
				byte[] data = intent.getByteArrayExtra("data");
				if (data != null && data.length != 0) {
					try {
						// The payload is UTF-8 'key=value|key=value' text; only maps with a cmd
						// key reach handleCommand.
						HashMap cmds = ApiCodec.parseKeyValues(new String(data,"UTF-8"));
						if (cmds.containsKey("cmd"))
							handleCommand(cmds);
						
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
		}

		return START_STICKY;
	}
}
