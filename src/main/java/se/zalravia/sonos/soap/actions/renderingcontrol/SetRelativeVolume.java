/*
 * Builds a RenderingControl SetRelativeVolume request for instance 0 on the Master channel; the
 * stored step goes out as decimal text, so -5 becomes "-5".
 */
package se.zalravia.sonos.soap.actions.renderingcontrol;

public class SetRelativeVolume extends RenderingControlAction {

	private int volume;

	public SetRelativeVolume(final int volume) {
		this.volume = volume;
	}

	@Override
	public String getAction() {
		return "SetRelativeVolume";
	}

	@Override
	public Argument[] getArguments() {
		return new Argument[] { new Argument("InstanceID", "0"),
				new Argument("Channel", "Master"),
				new Argument("Adjustment", "" + volume) };
	}
}
