/*
 * Removes one queue entry, named by an object id built from the constructor's position, with
 * UpdateID fixed at "0".
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class RemoveTrackFromQueue extends AVTransportAction {

    private final int position;

    public RemoveTrackFromQueue(final int position) {
        this.position = position;
    }

    @Override
    public String getAction() {
        return "RemoveTrackFromQueue";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{
                new Argument("InstanceID", "0"),
                new Argument("ObjectID", "Q:0:" + position),
                new Argument("UpdateID", "0")
        };
    }

}
