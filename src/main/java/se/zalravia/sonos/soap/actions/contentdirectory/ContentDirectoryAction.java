/*
 * Supplies the UPnP ContentDirectory service type and control path shared by every subclass, which
 * still name the action and its arguments.
 */
package se.zalravia.sonos.soap.actions.contentdirectory;

import se.zalravia.sonos.soap.Action;

public abstract class ContentDirectoryAction extends Action {

	@Override
	public String getServiceType() {
		return "urn:schemas-upnp-org:service:ContentDirectory:1";
	}

	@Override
	public String getControlUrl() {
		return "/MediaServer/ContentDirectory/Control";
	}

}
