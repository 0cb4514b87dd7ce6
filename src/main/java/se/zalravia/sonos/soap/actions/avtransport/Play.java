/*
 * Sends Play for InstanceID "0" with Speed fixed at "1", so no other speed can be requested.
 */
package se.zalravia.sonos.soap.actions.avtransport;

public final class Play extends AVTransportAction {
    @Override
    public String getAction() {
        return "Play";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0"), new Argument("Speed", "1")};
    }
}
