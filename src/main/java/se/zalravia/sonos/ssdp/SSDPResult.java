/*
 * Holds one received datagram's bytes, plus the sender's address and port when built with the
 * three-argument constructor.
 */
package se.zalravia.sonos.ssdp;

public class SSDPResult {

	private final byte[] mData;
	private String mAdress;
	private int mPort;

	public SSDPResult(byte[] data) {
		mData = data;
	}

	public SSDPResult(byte[] data, String adress, int port) {
		mData = data;
		mAdress = adress;
		mPort = port;
	}

	public String getAdress() {
		return mAdress;
	}

	public int getPort() {
		return mPort;
	}

	public byte[] getData() {
		return mData;
	}

}
