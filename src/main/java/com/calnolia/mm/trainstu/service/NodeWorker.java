/*
 * Runs a UDP client on a daemon thread that keeps in touch with the push host. On each loop pass
 * with a network, it opens a socket if one is needed, sends a heartbeat datagram if nothing was
 * sent for 50 seconds, then waits up to 5 seconds for one server packet. Valid server packets get
 * an acknowledgement datagram and are forwarded to PushService as NOTIFY intents. The context must
 * be the PushService, because the loop casts it to release the wake lock after each pass; host,
 * port, UUID and context must be set before start().
 */
package com.calnolia.mm.trainstu.service;

import android.content.Context;
import android.content.Intent;

import com.calnolia.mm.trainstu.codec.ApiCodec;
import com.calnolia.mm.trainstu.ui.BaseActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * 节点监听工作线程。处理心跳，发送通知。
 */
public class NodeWorker implements Runnable {
	protected Context context;
	protected Thread thread;
	DatagramSocket socket;
	boolean paused = false;
	/**
	 * stop() writes this from another thread while the loop reads it, hence volatile.
	 */
	volatile boolean stopped = false;
	protected int port = -1;
	protected String host = null;
	private String uuid;

	/**
	 * Zero makes the first connected pass send a heartbeat at once.
	 */
	long lastSendTime = 0l;
	/**
	 * Starts true so the first pass opens a socket; any failure in the loop sets it again.
	 */
	boolean needsReconnect = true;

	private void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) { }
	}

	private void sendPacket(byte[] data) throws IOException {
		if (data == null || socket == null) {
			return;
		}
		DatagramPacket packet = new DatagramPacket(data,data.length);
		// The socket is connected, so its remote address is the configured host and port.
		packet.setSocketAddress(socket.getRemoteSocketAddress());
		socket.send(packet);
		// Acknowledgements also update this, so they postpone the loop's next heartbeat.
		lastSendTime = System.currentTimeMillis();
	}

	public static boolean isNetworkAvailable(Context ctx) {
		return BaseActivity.isNetworkAvailable(ctx);
	}

	public String getHost() {
		return host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return this.port;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * 根据需要，重新建立连接，一旦建立就不要重新建立
	 * @throws SocketException
	 */
	public void connect() throws SocketException {
		// An open socket is reused across passes; it is closed and replaced only after a failure
		// has set the flag.
		if (needsReconnect) {
			if (isNetworkAvailable(this.context)) {
				if (this.socket != null)
					this.socket.close();
				this.socket = new DatagramSocket();
				this.socket.connect(new InetSocketAddress(this.host,this.port));
				// 最多等待5秒
				this.socket.setSoTimeout(5000);
				this.needsReconnect = false;
			} else {
				// With no network the flag stays set, so after this one-second wait the next pass
				// tries again.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * 启动工作线程
	 */
	public void start() {
		this.thread = new Thread(this,"calnolia-node-worker");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	protected void receiveOnce() throws IOException {
		// A datagram longer than 2048 bytes is cut to the buffer size.
		byte[] data = new byte[2048];
		DatagramPacket packet = new DatagramPacket(data,data.length);
		// A receive timeout returns normally and keeps the socket; other IO errors are rethrown so
		// run() marks a reconnect.
		try {
			socket.receive(packet);
			// Only the received length is copied, so PushPacket compares its declared length with
			// the real byte count and not with the 2048-byte buffer.
			byte[] rdata = new byte[packet.getLength()];
			System.arraycopy(packet.getData(), 0, rdata, 0, packet.getLength());
			PushPacket pushPacket = new PushPacket(packet.getSocketAddress(),rdata);
			if (!pushPacket.isValid())
				return;
			// 服务器心跳包
			if (pushPacket.getType() == 0x10) {
				// The reply is 01 01, the echoed type, the UUID's 32 hex digits as 16 bytes, then
				// a zero length.
				String resp = "0101" + "10" + uuid + "0000";
				sendPacket(ApiCodec.hexToBytes(resp));
				Intent notifyIntent = new Intent(context, PushService.class);
				notifyIntent.putExtra("ACTION", "NOTIFY");
				notifyIntent.putExtra("type", "0x10");
				context.startService(notifyIntent);
			}
			// 服务器心跳返回信息
			if (pushPacket.getType() == 0x11) {
				// 服务器心跳回调包
				String resp = "0101" + "11" + uuid + "0008" + ApiCodec.toHex(data,5,8);
				// The 8 payload bytes at offset 5 are echoed with length 0008 and also passed to
				// the service as a big-endian long.
				sendPacket(ApiCodec.hexToBytes(resp));
				Intent notifyIntent = new Intent(context, PushService.class);
				notifyIntent.putExtra("ACTION", "NOTIFY");
				notifyIntent.putExtra("type", "0x11");
				notifyIntent.putExtra("data", ByteBuffer.wrap(data,5,8).getLong());
				context.startService(notifyIntent);
			}
			// 服务器通知包
			if (pushPacket.getType() == 0x20) {
				// 服务器通知回调包
				String resp = "0101" + "20" + uuid + "0000";
				sendPacket(ApiCodec.hexToBytes(resp));
				Intent notifyIntent = new Intent(context, PushService.class);
				notifyIntent.putExtra("ACTION", "NOTIFY");
				notifyIntent.putExtra("type", "0x20");
				// isValid has matched the payload length to the datagram size, so this copy stays
				// inside the received bytes.
				byte[] info = new byte[pushPacket.getPayloadLength()];
				System.arraycopy(data, 5, info, 0, pushPacket.getPayloadLength());
				notifyIntent.putExtra("data", info);
				context.startService(notifyIntent);
			}
		}
		catch (SocketTimeoutException e) { return; }
		catch (IOException e) {throw e;}
		finally {
			// On any outcome, a lost network drops the wake lock and pauses one second.
			if (!isNetworkAvailable(this.context)) {
				((PushService)context).releaseWakeLock();
				sleepQuietly(1000);
			}
		}
	}

	public void stop() {
		// Closing the socket makes a blocked receive throw, and the loop then sees stopped and
		// exits; the catch absorbs a null socket.
		stopped = true;
		try {
			this.socket.close();
		}  catch (Exception e) {}
	}

	@Override
	public void run() {
		while (!stopped) {
			// Without a network, a pass only releases the wake lock and waits a second.
			if (!isNetworkAvailable(this.context)) {
				try {
					((PushService)this.context).releaseWakeLock();
					sleepQuietly(1000);
				} catch (Exception e) {}
				continue;
			}
			try {
				connect();
				// Example: with a send at t=0, the next heartbeat goes out on the first pass after
				// t=50 s.
				if (System.currentTimeMillis() - lastSendTime > 50 * 1000) {
					String outdata = "0101" + "00" + uuid + "0000";
					sendPacket(ApiCodec.hexToBytes(outdata));
				}
				receiveOnce();
			}
			catch (SocketTimeoutException e) {}
			catch (IOException ex) { needsReconnect = true; }
			catch (Exception ex) { needsReconnect = true; }
			catch (Throwable th) { needsReconnect = true; }
			finally {
				// After a failure the loop waits one extra second before the next pass reconnects.
				if (needsReconnect) {
					try {
						((PushService)this.context).releaseWakeLock();
						Thread.sleep(1000);
					} catch (Exception e) {}
				}
				if (!isNetworkAvailable(this.context)) {
					((PushService)this.context).releaseWakeLock();
					sleepQuietly(1000);
				}
				((PushService)this.context).releaseWakeLock();
				// Every pass ends by releasing the wake lock that HEARTBEAT or RESET took, then
				// sleeping a second.
				sleepQuietly(1000);
			}
		}
	}
}
