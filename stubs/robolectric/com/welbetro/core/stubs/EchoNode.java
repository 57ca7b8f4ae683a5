// Stand-in for a GARD node's answer to keepalives, for the example and the tests: a UDP socket on
// loopback that sends every datagram back to where it came from.
package com.welbetro.core.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class EchoNode implements Closeable {
	private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

	public EchoNode() throws IOException {
		Thread thread = new Thread(this::echo, "echo-node");
		thread.setDaemon(true);
		thread.start();
	}

	/** "host:port", as a profile names its endpoint. */
	public String endpoint() {
		return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
	}

	private void echo() {
		byte[] buffer = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			while (true) {
				packet.setLength(buffer.length);
				socket.receive(packet);
				socket.send(packet);
			}
		} catch (IOException closed) {
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
