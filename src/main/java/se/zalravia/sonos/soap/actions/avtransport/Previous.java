/*
 * Sends the Previous action with the single argument InstanceID "0".
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class Previous extends AVTransportAction {
    @Override
    public String getAction() {
        return "Previous";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0")};
    }
}
