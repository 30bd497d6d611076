/*
 * Stand-in for the push server that NodeWorker keeps its UDP link to, on 127.0.0.1.
 * It remembers each client by the uuid of its heartbeat (01 01 00 <16-byte uuid> 00 00),
 * sends a client server packets (<01 01> <type> <2-byte payload length> <payload>)
 * and keeps the packets that client sends back (heartbeats and acks), in order.
 * Its port is the one SchoolServer hands out as pushport.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushServer {
	private final DatagramSocket socket;
	private final Map<String, SocketAddress> clients = new ConcurrentHashMap<>();
	private final Map<String, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();

	public PushServer() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::receive, "push-server");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
	}

	/** A server packet: 01 01, the type, the payload's length in 2 bytes, the payload. */
	public static byte[] packet(int type, byte[] payload) {
		return ByteBuffer.allocate(5 + payload.length).put((byte) 1).put((byte) 1).put((byte) type)
				.putChar((char) payload.length).put(payload).array();
	}

	public void send(String uuid, byte[] packet) throws IOException {
		socket.send(new DatagramPacket(packet, packet.length, clients.get(uuid)));
	}

	/** The next packet that client sent (heartbeat or ack), or null when none came within the wait. */
	public byte[] next(String uuid, long waitMs) throws InterruptedException {
		return queue(uuid).poll(waitMs, TimeUnit.MILLISECONDS);
	}

	private BlockingQueue<byte[]> queue(String uuid) {
		return received.computeIfAbsent(uuid, u -> new LinkedBlockingQueue<>());
	}

	private void receive() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			if (data.length < 21 || data[0] != 1 || data[1] != 1)
				continue;
			String uuid = HexFormat.of().formatHex(data, 3, 19);
			if (data[2] == 0x00)
				clients.put(uuid, packet.getSocketAddress());
			queue(uuid).add(data);
		}
	}
}
