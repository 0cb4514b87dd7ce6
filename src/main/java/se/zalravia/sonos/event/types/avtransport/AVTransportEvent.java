/*
 * Holds the decoded contents of one AVTransport event: transport state, play mode, crossfade flag,
 * track count and position, two URIs, and three small metadata holders. Every field is final and
 * assigned once in the constructor, after the base Event is handed to super, and the getters only
 * return them. The nested holders have protected constructors, so they are built inside this
 * package, as the parser here does, and their strings may be null when a field was not found in
 * the metadata text.
 */
package se.zalravia.sonos.event.types.avtransport;

import se.zalravia.sonos.event.Event;
import se.zalravia.sonos.sonos.ZonePlayer;

public final class AVTransportEvent extends Event {

	/**
	 * Path constant for AVTransport event notifications; nothing in this class reads it.
	 */
	public static final String EVENT_URL = "/MediaRenderer/AVTransport/Event";

	/**
	 * Current-track fields cut out of the track metadata text. The constructor takes title, album,
	 * album artist, creator, then album-art URI; all five are Strings, so swapping two arguments
	 * compiles without complaint.
	 */
	public static class TrackMetaData {
		private final String title;
		private final String album;
		private final String albumArtist;
		private final String creator;
		private final String albumArtUri;

		protected TrackMetaData(String title, String album, String albumArtist,
				String creator, String albumArtUri) {
			this.title = title;
			this.album = album;
			this.albumArtist = albumArtist;
			this.creator = creator;
			this.albumArtUri = albumArtUri;
		}

		public String getAlbumArtURI() {
			return albumArtUri;
		}

		public String getTitle() {
			return title;
		}

		public String getAlbum() {
			return album;
		}

		public String getAlbumArtist() {
			return albumArtist;
		}

		public String getCreator() {
			return creator;
		}
	}

	/**
	 * Carries only the dc:title cut from the enqueued transport metadata, or null when that marker
	 * was absent.
	 */
	public static class EnqueuedTransportURIMetaData {
		private final String title;

		protected EnqueuedTransportURIMetaData(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * Carries only the dc:title cut from the AVTransportURIMetaData value, or null when absent.
	 */
	public static class AVTransportURIMetaData {
		private final String title;

		protected AVTransportURIMetaData(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

	}

	private final ZonePlayer.TransportState state;
	private final ZonePlayer.PlayMode mode;
	private final boolean crossfade;
	/**
	 * Track count and current position; both are 0 when the parser stored no value for them.
	 */
	private final int nrTracks;
	private final int currTrack;
	private final String trackUri;
	private final TrackMetaData trackMeta;
	private final String transportUri;
	private final EnqueuedTransportURIMetaData enqueuedMeta;
	private final AVTransportURIMetaData transportMeta;

	/**
	 * Both ints and several reference arguments share types, so callers must keep this exact
	 * order; the references are stored as given, without checks.
	 */
	public AVTransportEvent(Event e, ZonePlayer.TransportState state, ZonePlayer.PlayMode mode,
			boolean crossfade, int nrTracks, int currTrack, String trackUri,
			TrackMetaData trackMeta, String transportUri,
			EnqueuedTransportURIMetaData enqueuedMeta,
			AVTransportURIMetaData transportMeta) {
		// The base Event part is built from e before any AVTransport field is assigned.
		super(e);
		this.mode = mode;
		this.state = state;
		this.crossfade = crossfade;
		this.nrTracks = nrTracks;
		this.currTrack = currTrack;
		this.trackUri = trackUri;
		this.trackMeta = trackMeta;
		this.transportUri = transportUri;
		this.enqueuedMeta = enqueuedMeta;
		this.transportMeta = transportMeta;
	}

	public ZonePlayer.TransportState getTransportState() {
		return state;
	}

	public ZonePlayer.PlayMode getMode() {
		return mode;
	}

	/**
	 * True only when the parser saw the exact value "1".
	 */
	public boolean getCurrentCrossfadeMode() {
		return crossfade;
	}

	public int getNumberOfTracks() {
		return nrTracks;
	}

	public int getCurrentTrack() {
		return currTrack;
	}

	public String getCurrentTrackURI() {
		return trackUri;
	}

	public TrackMetaData getCurrentTrackMetaData() {
		return trackMeta;
	}

	public String getAVTransportURI() {
		return transportUri;
	}

	public EnqueuedTransportURIMetaData getEnqueuedTransportURIMetaData() {
		return enqueuedMeta;
	}

	public AVTransportURIMetaData getAVTransportURIMetaData() {
		return transportMeta;
	}

}
