/*
 * Turns received SSDP reply datagrams into maps of selected header values. The payload is decoded,
 * split on CRLF, and each line is matched by case-insensitive prefix against the four header keys.
 * Lines that match no key are ignored. Bad input raises the unchecked ParseException instead of
 * returning a partial map.
 */
package se.zalravia.sonos.ssdp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* 
 * HTTP/1.1 200 OK
 * CACHE-CONTROL: max-age = 1800
 * EXT: 
 * LOCATION: http://192.168.1.46:1400/xml/zone_players.xml
 * SERVER: Linux/2.6.26-305o3, UPnP/1.0, Sonos/13.1-23180 (WDCR:Microsoft-Windows-NT/5.1)
 * ST: upnp:rootdevice
 * USN: uuid:<device id>::upnp:rootdevice
 * X-RINCON-WIFIMODE: 0
 * X-RINCON-VARIANT: 2
 */
public class SSDPResultParser {

	/**
	 * These constants are both the prefixes matched against each line and the keys of the returned
	 * map, so changing one changes both.
	 */
	public static final String LOCATION = "LOCATION";
	public static final String SERVER = "SERVER";
	public static final String ST = "ST";
	public static final String USN = "USN";

	private final String CRLF = "\r\n";

	public HashMap<String, String> parse(SSDPResult result) {
		HashMap<String, String> output = new HashMap<String, String>();
		parseResult(output, result);
		return output;
	}

	/**
	 * Output order follows input order, one map per result; a ParseException from any element
	 * aborts the whole call with no list returned.
	 */
	public ArrayList<HashMap<String, String>> parse(List<SSDPResult> result) {
		ArrayList<HashMap<String, String>> parsed = new ArrayList<HashMap<String, String>>(result.size());
		for (SSDPResult part : result) {
			HashMap<String, String> output = parse(part);
			parsed.add(output);
		}
		return parsed;
	}

	protected void parseResult(Map<String, String> output, SSDPResult result) throws ParseException {
		byte[] data = result.getData();
		if (data == null || data.length == 0) {
			throw new ParseException("Invalid SSDPResult");
		}
		// Decodes with the platform default charset; an LF-only reply would stay one line and only
		// its first header could match.
		String[] lines = new String(data).split(CRLF);
		if (lines.length == 0) {
			throw new ParseException("SSDPResult malformed");
		}
		// A header repeated in one reply overwrites the earlier value in the map.
		for (String line : lines) {
			String[] value;
			if (line.toUpperCase().startsWith(LOCATION)) {
				value = line.split(":", 2);
				if (value.length < 2) {
					throw new ParseException("Failed to parse LOCATION");
				}
				output.put(LOCATION, value[1].trim());
			} else if (line.toUpperCase().startsWith(SERVER)) {
				value = line.split(":", 2);
				if (value.length < 2) {
					throw new ParseException("Failed to parse SERVER");
				}
				output.put(SERVER, value[1].trim());
			} else if (line.toUpperCase().startsWith(ST)) {
				value = line.split(":", 2);
				if (value.length < 2) {
					throw new ParseException("Failed to parse ST");
				}
				output.put(ST, value[1].trim());
			} else if (line.toUpperCase().startsWith(USN)) {
				value = line.split(":", 2);
				if (value.length < 2) {
					throw new ParseException("Failed to parse USN");
				}
				output.put(USN, value[1].trim());
			}
		}
	}

	/**
	 * Unchecked, so callers of parse need no throws clause yet can still catch malformed replies.
	 */
	public static class ParseException extends RuntimeException {
		private static final long serialVersionUID = -2781261136447299585L;

		public ParseException(String description) {
			super(description);
		}
	}

}
