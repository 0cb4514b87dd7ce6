/*
 * Sends SSDP search requests over UDP and collects the datagrams that come back. A request is
 * rendered to bytes and addressed to a resolved host and port. One socket both sends and receives
 * in sendAndRecive, so replies sent to its ephemeral port are caught. The receive loop stops on
 * the socket timeout or after a maximum count. Every socket opened here is closed before the
 * public method returns, whether it succeeds or throws.
 */
package se.zalravia.sonos.ssdp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SSDPService {

	public static String SDDP_ADDRESS = "239.255.255.250";
	public static int SDDP_PORT = 1900;
	public static int NO_MAX = -1;
	public static int NO_TIMEOUT = -1;
	public static int SIZE_512 = 512;

	/**
	 * Binds the given port, waits for datagrams and closes the socket afterwards.
	 */
	public ArrayList<SSDPResult> recive(String host, int port, int max, int size, int timeout) throws IOException {
		DatagramSocket socket = getSocket(timeout, port);
		try {
			return recive(socket, host, port, max, size);
		} finally {
			socket.close();
		}
	}

	public void send(SSDPRequest request, String host, int port) throws IOException {
		DatagramPacket sendPackge = getPackage(request, host, port);
		// A fresh socket with a 100 ms timeout is made for this single send and closed right after
		// it.
		send(sendPackge, getSocket(100), true);
	}

	public ArrayList<SSDPResult> sendAndRecive(SSDPRequest request, String host, int port, int max, int size, int timeout) throws IOException {
		if (request == null || host == null || port < 0) {
			throw new IllegalArgumentException("Invalid value");
		}

		DatagramPacket sendPackage = getPackage(request, host, port);

		// Port 0 binds an ephemeral local port; replies come back to that port on this same
		// socket.
		DatagramSocket socket = getSocket(timeout);

		try {
			send(sendPackage, socket, false);
			return recive(socket, host, port, max, size);
		} finally {
			socket.close();
		}
	}

	private DatagramPacket getPackage(SSDPRequest request, String host, int port) throws UnknownHostException {
		byte[] data = request.getRequest();
		InetAddress group = InetAddress.getByName(host);
		return new DatagramPacket(data, data.length, group, port);
	}

	private DatagramSocket getSocket(int timeout) throws SocketException {
		return getSocket(timeout, 0);

	}

	private DatagramSocket getSocket(int timeout, int port) throws SocketException {

		// Made unbound, so the reuse option is set before the bind that it affects.
		DatagramSocket socket = new DatagramSocket(null);
		// Zero or a negative value such as NO_TIMEOUT leaves the socket blocking with no time
		// limit.
		if (timeout > 0) {
			socket.setSoTimeout(timeout);
		}
		// Address reuse lets this socket share the bound port with other local listeners, such as
		// a second receiver on 1900.
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		return socket;

	}

	private ArrayList<SSDPResult> recive(DatagramSocket socket, String host, int port, int max, int size) throws IOException {

		ArrayList<SSDPResult> back = new ArrayList<SSDPResult>();

		boolean run = true;
		InetAddress group = null;
		int count = 0;

		if (host != null) {
			group = InetAddress.getByName(host);
		}

		while (run) {
			// A new buffer per packet keeps each stored result from being overwritten by the next
			// receive.
			byte[] data = new byte[size];
			// The group and port set here are overwritten by receive with the actual sender's
			// address and port.
			DatagramPacket incoming = new DatagramPacket(data, data.length, group, port);
			try {
				socket.receive(incoming);
			} catch (InterruptedIOException e) {
				break;
			}
			back.add(new SSDPResult(incoming.getData(), incoming.getAddress().toString(), incoming.getPort()));
			// With NO_MAX and no positive timeout, receive blocks indefinitely, so only an
			// IOException can end the loop.
			if (max != NO_MAX) {
				count++;
				if (count >= max) {
					break;
				}
			} 
		}

		return back;
	}

	private void send(DatagramPacket data, DatagramSocket socket, boolean close) throws IOException {
		try {
			socket.send(data);
		} finally {
			if (close) {
				socket.close();
			}
		}
	}
}
