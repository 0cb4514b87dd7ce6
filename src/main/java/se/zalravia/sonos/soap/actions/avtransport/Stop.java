/*
 * Sends the Stop action with the single argument InstanceID "0".
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class Stop extends AVTransportAction {
    @Override
    public String getAction() {
        return "Stop";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0")};
    }
}
