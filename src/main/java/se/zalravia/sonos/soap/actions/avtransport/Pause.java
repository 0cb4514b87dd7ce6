/*
 * Sends the Pause action with the single argument InstanceID "0".
 */
package se.zalravia.sonos.soap.actions.avtransport;

public final class Pause extends AVTransportAction {
    @Override
    public String getAction() {
        return "Pause";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0")};
    }
}
