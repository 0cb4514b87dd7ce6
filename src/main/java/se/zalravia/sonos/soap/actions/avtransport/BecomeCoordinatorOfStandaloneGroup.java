/*
 * Sends BecomeCoordinatorOfStandaloneGroup with InstanceID "0" as the only argument.
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class BecomeCoordinatorOfStandaloneGroup extends AVTransportAction {
    @Override
    public String getAction() {
        return "BecomeCoordinatorOfStandaloneGroup";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0")};
    }
}
