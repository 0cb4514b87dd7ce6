package se.zalravia.sonos.ssdp;

/**
 * Builds an SSDP M-SEARCH datagram; the type picks the ST search target and the value fills it in.
 */
public class SSDPRequest {

	public static final int UPNP_ROOTDEVICE = 0;
	public static final int UUID = 1;
	public static final int SCHEME = 2;

	private final String CRLF = "\r\n";
	private final int mType;
	private final String mValue;

	public SSDPRequest(int type, String value) {
		// Only the root-device search may have a null value; uuid and urn targets would otherwise
		// render as the literal text "null".
		if (type != UPNP_ROOTDEVICE && value == null) {
			throw new IllegalArgumentException("Value can't be null");
		}

		this.mType = type;
		mValue = value;
	}

	public int getType() {
		return mType;
	}

	public String getValue() {
		return mValue;
	}

	/*
	 * M-SEARCH * HTTP/1.1 HOST: 239.255.255.250:1900 MAN: "ssdp:discover" MX:
	 * 2 ST: <search target>
	 */
	public byte[] getRequest() {
		String request = "M-SEARCH * HTTP/1.1" + CRLF;
		request += "HOST: 239.255.255.250:1900" + CRLF;
		request += "MAN: \"ssdp:discover\"" + CRLF;
		request += "MX: 2" + CRLF;

		// A type outside 0-2 adds no ST header at all, yet the trailing CRLFs are still appended.
		switch (mType) {
		case UPNP_ROOTDEVICE:
			request += "ST: upnp:rootdevice";
			break;
		case UUID:
			request += "ST: uuid:" + mValue;
			break;
		case SCHEME:
			request += "ST: urn:" + mValue;
			break;
		}

		// Ends the ST line, then the blank line closes the header block.
		request += CRLF + CRLF;

		// Uses the platform default charset.
		return request.getBytes();

	}
}
