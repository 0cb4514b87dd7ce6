/*
 * Immutable event holding the master-channel volume and mute values from one rendering-control
 * notification. A value of -1 (the parser's NO_EVENT) marks a value the notification did not
 * carry. Callers check containsVolumeMaster or containsMuteMaster before reading, because
 * getVolumeMaster returns the raw value, -1 included.
 */
package se.zalravia.sonos.event.types.renderingcontrol;

import se.zalravia.sonos.event.Event;

public final class RenderingControlEvent extends Event {

	public static final String EVENT_URL="/MediaRenderer/RenderingControl/Event";
	
	private final int volumeMaster;
	private final int muteMaster;

	
	public RenderingControlEvent(Event event, int volumeMaster, int muteMaster) {
		super(event);
		this.volumeMaster = volumeMaster;
		this.muteMaster = muteMaster;
	}
	
	/**
	 * @return the volumeMaster-channel
	 */
	public int getVolumeMaster() {
		return volumeMaster;
	}

	/**
	 * True only when the stored value is exactly 1. A missing value and 0 both give false, so
	 * containsMuteMaster is needed to tell them apart.
	 */
	public boolean getMuteMaster() {
		boolean mute = false;
		if(muteMaster != RenderingControlEventParser.NO_EVENT){
			mute = muteMaster == 1;
		}
		return mute;
	}
	
	public boolean containsVolumeMaster(){
		return volumeMaster != RenderingControlEventParser.NO_EVENT;
	}
	
	public boolean containsMuteMaster(){
		return muteMaster != RenderingControlEventParser.NO_EVENT;
	}
}
