/*
 * Sets the play mode by sending the PlayMode constant's name as NewPlayMode, so constant names are
 * sent verbatim.
 */
package se.zalravia.sonos.soap.actions.avtransport;

import se.zalravia.sonos.sonos.ZonePlayer;

public class SetPlayMode extends AVTransportAction {
    private ZonePlayer.PlayMode mode;

    public SetPlayMode(ZonePlayer.PlayMode mode) {
        this.mode = mode;
    }

    @Override
    public String getAction() {
        return "SetPlayMode";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{
                new Argument("InstanceID", "0"),
                new Argument("NewPlayMode", mode.name())
        };
    }
}
