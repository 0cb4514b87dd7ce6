package se.zalravia.sonos.soap;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A UPnP control action: the service and control path it is sent to, its name and its arguments,
 * built into the SOAP envelope that the player takes.
 */
public abstract class Action {

	public abstract String getServiceType();

	public abstract String getControlUrl();

	public abstract String getAction();

	public abstract Argument[] getArguments();

	/**
	 * The SOAP envelope for this action. Argument values are XML-escaped; a null value is sent as
	 * an empty element.
	 */
	public String buildAction() {
		StringBuilder body = new StringBuilder();
		body.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		// The action name and service type go in unescaped, so they must already be valid XML.
		body.append("<u:").append(getAction()).append(" xmlns:u=\"").append(getServiceType()).append("\">");
		for (Argument argument : getArguments()) {
			// Argument names are written as they are; only values are escaped, e.g. "a<b" becomes
			// "a&lt;b". The order of getArguments is the order in the envelope.
			body.append('<').append(argument.getName()).append('>');
			if (argument.getValue() != null) {
				body.append(StringEscapeUtils.escapeXml(argument.getValue()));
			}
			body.append("</").append(argument.getName()).append('>');
		}
		body.append("</u:").append(getAction()).append('>');
		body.append("</s:Body></s:Envelope>");
		return body.toString();
	}

	/**
	 * One named input of an action, in the order the service expects.
	 */
	public static class Argument {
		private final String name;
		private final String value;

		public Argument(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
