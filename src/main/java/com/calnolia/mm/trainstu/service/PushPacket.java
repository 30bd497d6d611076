/*
 * Wraps one received datagram and checks its layout: byte 2 is the type, bytes 3–4 are a
 * big-endian unsigned payload length, and the payload starts at byte 5.
 */
package com.calnolia.mm.trainstu.service;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public final class PushPacket {
	public static int VERSION = 1;
	protected SocketAddress address;
	protected byte[] data;

	public PushPacket(SocketAddress address, byte[] data) {
		this.address = address;
		this.data = data;
	}

	public int getPayloadLength() {
		// getChar reads the two bytes unsigned, so 0x00 0x08 gives 8.
		return ByteBuffer.wrap(this.data, 3, 2).getChar();
	}

	public int getType() {
		return (data[2] & 0xff);
	}

	public boolean isValid() {
		if (this.address == null)
			return false;
		if (this.data == null || this.data.length < 5)
			return false;
		int type = this.getType();
		if (type != 0x00 && type != 0x10 && type != 0x11 && type != 0x20)
			return false;
		int payloadLength = this.getPayloadLength();
		// The datagram must hold exactly the 5-byte header plus the payload; a 0x11 packet
		// therefore has 13 bytes.
		if (this.data.length != payloadLength + 5)
			return false;
		if (type == 0x10 && payloadLength != 0)
			return false;
		if (type == 0x11 && payloadLength != 8)
			return false;
		if (type == 0x20 && payloadLength < 1)
			return false;
		return true;
	}
}
