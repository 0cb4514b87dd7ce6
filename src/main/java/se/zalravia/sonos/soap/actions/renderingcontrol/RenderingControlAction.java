/*
 * Pins the UPnP RenderingControl service type and control path as final, and re-declares the
 * action name and arguments abstract so each subclass must supply them.
 */
package se.zalravia.sonos.soap.actions.renderingcontrol;

import se.zalravia.sonos.soap.Action;

public abstract class RenderingControlAction extends Action {

	@Override
	public final String getServiceType() {
		return "urn:schemas-upnp-org:service:RenderingControl:1";
	}

	@Override
	public final String getControlUrl() {
		return "/MediaRenderer/RenderingControl/Control";
	}

	@Override
	public abstract String getAction();

	@Override
	public abstract Argument[] getArguments();

}
