/*
 * Gathers master-channel Volume and Mute values from a rendering-control event's XML into the
 * shared Bundle as start tags arrive. When parsing finishes it builds a RenderingControlEvent from
 * those values. onStartEvent seeds both keys with NO_EVENT, so a notification that omits one still
 * yields -1 rather than the Bundle's default of 0.
 */
package se.zalravia.sonos.event.types.renderingcontrol;

import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

import se.zalravia.sonos.event.Event;
import se.zalravia.sonos.event.EventParser;

public class RenderingControlEventParser extends EventParser<RenderingControlEvent> {

	private static final String ATTR_CHANNEL = "channel";
	private static final String ATTR_VALUE = "val";
	private static final String TAG_MUTE = "Mute";
	private static final String TAG_VOLUME = "Volume";
	private static final String KEY_MUTE_MASTER = "Mute_Master";
	private static final String KEY_VOLUME_MASTER = "Volume_Master";
	
	/**
	 * RenderingControlEvent compares against this to decide whether a value was sent, so it must
	 * not equal any value a tag can carry.
	 */
	public static final int NO_EVENT = -1;
	
	@Override
	public void onStartEvent(XmlPullParser xpp, Bundle args) {
		args.putInt(KEY_MUTE_MASTER, NO_EVENT);
		args.putInt(KEY_VOLUME_MASTER, NO_EVENT);
	}

	@Override
	public void onStartTag(XmlPullParser xpp, Bundle args) {
		if (xpp.getName().equals(TAG_VOLUME)) {
			// Only the Master channel is kept and other channels are ignored. A later Master tag
			// in the same event overwrites an earlier one.
			if (xpp.getAttributeValue(null, ATTR_CHANNEL).equals("Master")) {
				// Integer.valueOf throws NumberFormatException if the val attribute is not a
				// decimal integer.
				args.putInt(KEY_VOLUME_MASTER, Integer.valueOf(xpp.getAttributeValue(null, ATTR_VALUE)));
			}
		}
		else if (xpp.getName().equals(TAG_MUTE)) {
			if (xpp.getAttributeValue(null, ATTR_CHANNEL).equals("Master")) {
				args.putInt(KEY_MUTE_MASTER, Integer.valueOf(xpp.getAttributeValue(null, ATTR_VALUE)));
			}
		}
	}

	@Override
	public void onEndTag(XmlPullParser xpp, Bundle args) {
		
	}

	@Override
	public void onEndEvent(XmlPullParser xpp, Bundle args) {
		
	}
	
	@Override
	public RenderingControlEvent onFinishedEvent(Bundle args, Event event){
		
		// A value stays -1 here when no matching Master tag appeared, because onStartEvent stored
		// that default.
		int volume = args.getInt(KEY_VOLUME_MASTER);
		int mute = args.getInt(KEY_MUTE_MASTER);
		
		return new RenderingControlEvent(event, volume, mute);
	}
}
