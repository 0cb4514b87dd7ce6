/*
 * Builds the SOAP envelope for a SetAVTransportURI action and compares its exact text. The player
 * id holds &, <, > and a double quote, and each must appear as its entity. With true as the second
 * argument, the URI names the source's queue, and the metadata goes out as an empty element.
 */
package se.zalravia.sonos.soap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.zalravia.sonos.soap.actions.avtransport.SetAVTransportURI;
import se.zalravia.sonos.sonos.ZonePlayer;

public class ActionTest {

	@Test
	public void envelopeEscapesValuesAndSendsNullAsEmptyElement() {
		// The first argument ends up in the URI, so the characters placed in it test the escaping.
		ZonePlayer source = new ZonePlayer("A&B<C>\"", "Kitchen", "127.0.0.2");

		assertEquals("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
				+ "<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
				+ "<InstanceID>0</InstanceID>"
				+ "<CurrentURI>x-rincon-queue:A&amp;B&lt;C&gt;&quot;#0</CurrentURI>"
				+ "<CurrentURIMetaData></CurrentURIMetaData>"
				+ "</u:SetAVTransportURI></s:Body></s:Envelope>",
				new SetAVTransportURI(source, true).buildAction());
	}
}
