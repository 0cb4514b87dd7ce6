/*
 * Seeks the transport, sending the unit's enum name and the target string exactly as given, with
 * no check of the target's format.
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class Seek extends AVTransportAction {
    private Unit unit;
    private String target;

    public Seek(Unit unit, String target) {
        this.unit = unit;
        this.target = target;
    }

    @Override
    public String getAction() {
        return "Seek";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{
                new Argument("InstanceID", "0"),
                new Argument("Unit", unit.name()),
                new Argument("Target", target)
        };
    }

    /**
     * Constant names are sent verbatim as the Unit argument, so renaming one changes what the
     * player receives.
     */
    public enum Unit {
        TRACK_NR, REL_TIME, SECTION
    }
}
