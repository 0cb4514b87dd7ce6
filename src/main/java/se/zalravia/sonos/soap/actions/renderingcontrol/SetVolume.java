/*
 * Builds a RenderingControl SetVolume request for instance 0 on the Master channel; the stored
 * volume goes out unchanged as decimal text, e.g. 40 as "40".
 */
package se.zalravia.sonos.soap.actions.renderingcontrol;

public class SetVolume extends RenderingControlAction {

	private int volume;

	public SetVolume(final int volume) {
		this.volume = volume;
	}

	@Override
	public String getAction() {
		return "SetVolume";
	}

	@Override
	public Argument[] getArguments() {
		return new Argument[] { new Argument("InstanceID", "0"),
				new Argument("Channel", "Master"),
				new Argument("DesiredVolume", "" + volume) };
	}
}
