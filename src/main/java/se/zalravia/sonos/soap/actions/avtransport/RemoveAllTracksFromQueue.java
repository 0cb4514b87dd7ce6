/*
 * Sends RemoveAllTracksFromQueue with InstanceID "0" alone; the receiver addresses it to the
 * coordinator.
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class RemoveAllTracksFromQueue extends AVTransportAction {
    @Override
    public String getAction() {
        return "RemoveAllTracksFromQueue";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0")};
    }
}
