/*
 * Builds a RenderingControl SetMute request for instance 0 on the Master channel, sending "1" to
 * mute and "0" to unmute.
 */
package se.zalravia.sonos.soap.actions.renderingcontrol;

public class SetMute extends RenderingControlAction {

	private boolean mute;

	public SetMute(final boolean mute) {
		this.mute = mute;
	}

	@Override
	public String getAction() {
		return "SetMute";
	}

	@Override
	public Argument[] getArguments() {
		return new Argument[] { new Argument("InstanceID", "0"),
				new Argument("Channel", "Master"),
				new Argument("DesiredMute", mute ? "1" : "0") };
	}
}
