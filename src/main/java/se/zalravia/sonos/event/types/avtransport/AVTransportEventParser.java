/*
 * Turns the XML of one AVTransport event into an AVTransportEvent in two phases that share a
 * single Bundle. onStartTag looks at each start tag, reads its val attribute, decodes a few
 * entities, and stores the value under a KEY_ constant; for the three metadata elements it first
 * cuts single fields out of the embedded markup by searching for literal open and close markers.
 * onFinishedEvent later reads the same Bundle back, turns strings into enums, and assembles the
 * event and its metadata holders. The Bundle is the only state passed between the phases, so the
 * key written for a value must be the same one read back.
 */
package se.zalravia.sonos.event.types.avtransport;

import android.os.Bundle;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import se.zalravia.sonos.event.Event;
import se.zalravia.sonos.event.EventParser;
import se.zalravia.sonos.sonos.ZonePlayer;

/**
 * The type argument fixes onFinishedEvent's return type to AVTransportEvent.
 */
public class AVTransportEventParser extends
		EventParser<AVTransportEvent> {
	/**
	 * Each TAG_ constant is an element name compared exactly with getName(); its KEY_ partner is
	 * the Bundle key, and writer and reader must use the same KEY_ constant.
	 */
	private static final String KEY_TRANSPORT_STATE = "KEY_TRANSPORT_STATE";
	private static final String TAG_TRANSPORT_STATE = "TransportState";
	private static final String KEY_CURRENT_PLAY_MODE = "KEY_CURRENT_PLAY_MODE";
	private static final String TAG_CURRENT_PLAY_MODE = "CurrentPlayMode";
	private static final String KEY_CROSSFADE = "KEY_CROSSFADE";
	private static final String TAG_CROSSFADE = "CurrentCrossfadeMode";
	private static final String KEY_NUMBER_OF_TRACKS = "KEY_NUMBER_OF_TRACKS";
	private static final String TAG_NUMBER_OF_TRACKS = "NumberOfTracks";
	private static final String KEY_CURRENT_TRACK = "KEY_CURRENT_TRACK";
	private static final String TAG_CURRENT_TRACK = "CurrentTrack";
	private static final String KEY_CURRENT_TRACK_URI = "KEY_CURRENT_TRACK_URI";
	private static final String TAG_CURRENT_TRACK_URI = "CurrentTrackURI";
	private static final String KEY_AVTRANSPORT_URI = "KEY_AVTRANSPORT_URI";
	private static final String TAG_AVTRANSPORT_URI = "AVTransportURI";
	private static final String KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM_URI = "KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM_URI";
	/**
	 * Prefixed names such as upnp:albumArtURI are not matched as elements; they become literal
	 * markers searched for inside the metadata text.
	 */
	private static final String TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM_URI = "upnp:albumArtURI";
	private static final String KEY_CURREN_TRACK_META_DIDL_LITE_TITLE = "KEY_CURREN_TRACK_META_DIDL_LITE_TITLE";
	private static final String TAG_CURREN_TRACK_META_DIDL_LITE_TITLE = "dc:title";
	private static final String KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM = "KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM";
	private static final String TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM = "upnp:album";
	private static final String KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM_ATIST = "KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM_ATIST";
	private static final String TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM_ARTIST = "upnp:albumArtist";
	private static final String KEY_CURREN_TRACK_META_DIDL_LITE_CREATOR = "KEY_CURREN_TRACK_META_DIDL_LITE_CREATOR";
	private static final String TAG_CURREN_TRACK_META_DIDL_LITE_CREATOR = "dc:creator";
	private static final String KEY_ENQUEUED_TRANSPORT_META_TITLE = "KEY_TAG_ENQUEUED_TRANSPORT_META_TITLE";
	private static final String TAG_ENQUEUED_TRANSPORT_META = "r:EnqueuedTransportURIMetaData";
	/**
	 * The enqueued and transport metadata searches reuse the same dc:title marker; they differ
	 * only in which element's val text is searched.
	 */
	private static final String TAG_ENQUEUED_TRANSPORT_META_TITLE = "dc:title";
	private static final String KEY_AVTRANSPORT_URI_META_DIDL_LITE_TITLE = "KEY_AVTRANSPORT_URI_META_DIDL_LITE_TITLE";
	private static final String TAG_AVTRANSPORT_URI_META = "AVTransportURIMetaData";
	private static final String TAG_AVTRANSPORT_URI_META_DIDL_LITE_TITLE = "dc:title";
	private static final String TAG_CURREN_TRACK_META = "CurrentTrackMetaData";
	/**
	 * Pieces for building markers: START_EXTRA + "dc:title" + END_EXTRA gives "<dc:title>", and
	 * FINISH_START_EXTRA + "dc:title" + END_EXTRA gives "</dc:title>".
	 */
	private static final String END_EXTRA = ">";
	private static final String START_EXTRA = "<";
	private static final String FINISH_START_EXTRA = "</";
	/**
	 * Each recognised element carries its value in this attribute, not as text content.
	 */
	private static final String TAG_ATTRIBUTE_VALUE_VALUE = "val";

	/**
	 * Empty hook, since every value is taken from a start tag.
	 */
	@Override
	protected void onStartEvent(XmlPullParser xmlPullParser, Bundle b) {
	}

	@Override
	protected void onStartTag(XmlPullParser xmlPullParser, Bundle b) {
		// Names are compared exactly; a tag matching no branch is ignored and leaves no Bundle
		// entry, which later reads as a default.
		String tag = xmlPullParser.getName();
		if (tag.equals(TAG_TRANSPORT_STATE)) {
			final String value = getAndReplace(xmlPullParser);
			b.putString(KEY_TRANSPORT_STATE, value);
		}
		else if (tag.equals(TAG_CURRENT_PLAY_MODE)) {
			final String value = getAndReplace(xmlPullParser);
			b.putString(KEY_CURRENT_PLAY_MODE, value);
		}
		else if (tag.equals(TAG_CROSSFADE)) {
			final String value = getAndReplace(xmlPullParser);
			// Stores true only for the exact text "1"; "0", "true" or anything else stores false.
			b.putBoolean(KEY_CROSSFADE, value.equals("1"));
		}
		else if (tag.equals(TAG_NUMBER_OF_TRACKS)) {
			final String value = getAndReplace(xmlPullParser);
			// Integer.valueOf throws NumberFormatException from onStartTag for non-numeric text,
			// an empty value included.
			b.putInt(KEY_NUMBER_OF_TRACKS, Integer.valueOf(value));
		}
		else if (tag.equals(TAG_CURRENT_TRACK)) {
			final String value = getAndReplace(xmlPullParser);
			b.putInt(KEY_CURRENT_TRACK, Integer.valueOf(value));
		}
		else if (tag.equals(TAG_CURRENT_TRACK_URI)) {
			final String value = getAndReplace(xmlPullParser);
			b.putString(KEY_CURRENT_TRACK_URI, value);
		}
		else if (tag.equals(TAG_AVTRANSPORT_URI)) {
			final String value = getAndReplace(xmlPullParser);
			b.putString(KEY_AVTRANSPORT_URI, value);
		}
		else if (tag.equals(TAG_CURREN_TRACK_META)) {

			// The val text holds nested markup in which each wanted field sits between literal
			// open and close markers.
			final String value = getAndReplace(xmlPullParser);
			
			// substringBetween returns the text between the first open marker and the next close
			// marker after it, or null if either is missing; "<dc:title>Song</dc:title>" yields
			// "Song". A marker carrying attributes, such as <dc:title id="1">, does not match.
			final String meta_access_uri = StringUtils.substringBetween(value, START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM_URI + END_EXTRA, FINISH_START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM_URI + END_EXTRA);
			final String meta_title = StringUtils.substringBetween(value, START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_TITLE + END_EXTRA, FINISH_START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_TITLE + END_EXTRA);
			final String meta_creator = StringUtils.substringBetween(value, START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_CREATOR + END_EXTRA, FINISH_START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_CREATOR + END_EXTRA);
			final String meta_album = StringUtils.substringBetween(value, START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM + END_EXTRA, FINISH_START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM + END_EXTRA);
			final String meta_albumartist = StringUtils.substringBetween(value, START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM_ARTIST + END_EXTRA, FINISH_START_EXTRA + TAG_CURREN_TRACK_META_DIDL_LITE_ALBUM_ARTIST + END_EXTRA);
			
			// Null results are stored as null entries, so onFinishedEvent reads null for any field
			// that was not found.
			b.putString(KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM_URI, meta_access_uri);
			b.putString(KEY_CURREN_TRACK_META_DIDL_LITE_TITLE, meta_title);
			b.putString(KEY_CURREN_TRACK_META_DIDL_LITE_CREATOR, meta_creator);
			b.putString(KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM, meta_album);
			b.putString(KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM_ATIST, meta_albumartist);
		}
		else if (tag.equals(TAG_ENQUEUED_TRANSPORT_META)) {
			final String value = getAndReplace(xmlPullParser);
			// Only the first dc:title in this value is taken.
			final String meta_title = StringUtils.substringBetween(value, START_EXTRA + TAG_ENQUEUED_TRANSPORT_META_TITLE + END_EXTRA, FINISH_START_EXTRA +TAG_ENQUEUED_TRANSPORT_META_TITLE + END_EXTRA);
			b.putString(KEY_ENQUEUED_TRANSPORT_META_TITLE, meta_title);
		}
		else if (tag.equals(TAG_AVTRANSPORT_URI_META)) {
			final String value = getAndReplace(xmlPullParser);
			final String meta_title = StringUtils.substringBetween(value, START_EXTRA + TAG_AVTRANSPORT_URI_META_DIDL_LITE_TITLE + END_EXTRA, FINISH_START_EXTRA + TAG_AVTRANSPORT_URI_META_DIDL_LITE_TITLE + END_EXTRA);
			b.putString(KEY_AVTRANSPORT_URI_META_DIDL_LITE_TITLE, meta_title);
		}
	}
	
	/**
	 * Reads the "val" attribute and decodes &apos;, &quot; and, last so nothing is decoded twice,
	 * &amp; by text replacement; &lt; and &gt; are left as they are.
	 */
	private String getAndReplace(final XmlPullParser xmlPullParser) {
		// A tag without a val attribute yields null here, and replaceAll then throws
		// NullPointerException.
		return xmlPullParser.getAttributeValue(null, TAG_ATTRIBUTE_VALUE_VALUE).replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
	}

	

	/**
	 * Empty hook, since each value is complete at its start tag.
	 */
	@Override
	protected void onEndTag(XmlPullParser xmlPullParser, Bundle b) {
	}

	/**
	 * Empty hook; assembly happens in onFinishedEvent instead.
	 */
	@Override
	protected void onEndEvent(XmlPullParser xmlPullParser, Bundle b) {
	}

	@Override
	protected AVTransportEvent onFinishedEvent(Bundle b, Event e) {
		// Enum.valueOf needs the stored string to equal a constant name exactly, case included; a
		// missing entry passes null and throws NullPointerException, and unknown text throws
		// IllegalArgumentException.
		final ZonePlayer.TransportState transport = ZonePlayer.TransportState.valueOf(b
				.getString(KEY_TRANSPORT_STATE));
		
		final ZonePlayer.PlayMode mode = ZonePlayer.PlayMode.valueOf(b
				.getString(KEY_CURRENT_PLAY_MODE));
		
		// Bundle getters fall back to defaults for keys never written: false for crossfade, 0 for
		// both counts, null for the strings.
		final boolean crossfade = b.getBoolean(KEY_CROSSFADE);
		final int nrTracks = b.getInt(KEY_NUMBER_OF_TRACKS);
		final int currTrack = b.getInt(KEY_CURRENT_TRACK);
		final String currTrackUri = b.getString(KEY_CURRENT_TRACK_URI);
		final String avTransportUri = b.getString(KEY_AVTRANSPORT_URI);
		
		final String currMetaAlbumUri = b.getString(KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM_URI);
		final String currMetaTitle = b.getString(KEY_CURREN_TRACK_META_DIDL_LITE_TITLE);
		final String currMetaCreator = b.getString(KEY_CURREN_TRACK_META_DIDL_LITE_CREATOR);
		final String currMetaAlbum = b.getString(KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM);
		final String currMetaAlbumArtist = b.getString(KEY_CURREN_TRACK_META_DIDL_LITE_ALBUM_ATIST);
		
		// The constructor order is title, album, album artist, creator, album-art URI, which
		// differs from the order the values were read above; all are Strings, so a swap would
		// compile.
		final AVTransportEvent.TrackMetaData trackMeta = new AVTransportEvent.TrackMetaData(currMetaTitle, currMetaAlbum, currMetaAlbumArtist, currMetaCreator, currMetaAlbumUri);
		
		
		final String enqueuedTitle = b.getString(KEY_ENQUEUED_TRANSPORT_META_TITLE);
		// The holders are created even when their title is null, so callers get a non-null holder
		// whose getTitle may return null.
		final AVTransportEvent.EnqueuedTransportURIMetaData enqueuedTransport = new AVTransportEvent.EnqueuedTransportURIMetaData(enqueuedTitle);
		final String avTransportUriTitle = b.getString(KEY_AVTRANSPORT_URI_META_DIDL_LITE_TITLE);
		final AVTransportEvent.AVTransportURIMetaData transportMeta = new AVTransportEvent.AVTransportURIMetaData(avTransportUriTitle);
	
		// The argument order follows the AVTransportEvent constructor, with avTransportUri placed
		// after trackMeta.
		return new AVTransportEvent(e, transport, mode, crossfade, nrTracks,
				currTrack, currTrackUri, trackMeta, avTransportUri,
				enqueuedTransport, transportMeta);
	}

}
