/*
 * Sets the transport URI to one built once, in the constructor, from a source player's UUID, and
 * sends it with null metadata.
 */
package se.zalravia.sonos.soap.actions.avtransport;

import se.zalravia.sonos.sonos.ZonePlayer;

public class SetAVTransportURI extends AVTransportAction {

    private String uri;

    public SetAVTransportURI(ZonePlayer source, boolean isQueue) {

        // The queue form adds a prefix and a suffix, e.g. UUID U gives "x-rincon-queue:U#0" when
        // isQueue and "x-rincon:U" otherwise.
        uri = ((isQueue ? "x-rincon-queue:" : "x-rincon:") + source.getUUID() + (isQueue ? "#0" : ""));

    }

    @Override
    public String getAction() {
        return "SetAVTransportURI";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0"),
                new Argument("CurrentURI", uri),
                new Argument("CurrentURIMetaData", null)
        };
    }
}
