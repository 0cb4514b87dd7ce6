/*
 * Turns crossfade on or off, encoding the flag as "1" for true and "0" for false in the
 * CrossfadeMode argument.
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class SetCrossfadeMode extends AVTransportAction {
    private boolean crossfade;

    public SetCrossfadeMode(boolean crossfade) {
        this.crossfade = crossfade;
    }

    @Override
    public String getAction() {
        return "SetCrossfadeMode";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{
                new Argument("InstanceID", "0"),
                new Argument("CrossfadeMode", (crossfade) ? "1" : "0")
        };

    }
}
