/*
 * Fixes the service type and control path shared by every AVTransport action, leaving each
 * subclass to name its action and build its arguments.
 */
package se.zalravia.sonos.soap.actions.avtransport;

import se.zalravia.sonos.soap.Action;

public abstract class AVTransportAction extends Action {
    @Override
    public final String getServiceType() {
        return "urn:schemas-upnp-org:service:AVTransport:1";
    }

    @Override
    public final String getControlUrl() {
        return "/MediaRenderer/AVTransport/Control";
    }

    @Override
    public abstract String getAction();

    @Override
    public abstract Argument[] getArguments();
}
