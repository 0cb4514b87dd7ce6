/*
 * Sends the Next action with the single argument InstanceID "0".
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class Next extends AVTransportAction {
    @Override
    public String getAction() {
        return "Next";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0")};
    }
}
