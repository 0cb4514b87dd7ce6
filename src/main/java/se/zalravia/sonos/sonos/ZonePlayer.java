package se.zalravia.sonos.sonos;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import se.zalravia.sonos.event.types.avtransport.AVTransportEvent;

/**
* Representation of a Sonos Zoneplayer
* <p>Instances tracks transport state, track info and connection state</p>
*/
public class ZonePlayer {

public static final String JSON_NAME = "name";

public static final String JSON_ADRESS = "adress";

/**
 * Value to indicate uuid is not set
 */
public static final String INVALID_UUID = "INVALID_UUID";

public static final String JSON_UUID = "uuid";

public static final String JSON_SSID = "ssid";

public static final String NO_SSID = "NO_SSID";

/**
* Defines the connection state of the ZonePlayer
*/
public enum ConnectionState {
    /**
     * Connection to {@link ZonePlayer} is established
     */
	CONNECTED,
	
	/**
	 * In process to connect to {@link ZonePlayer}
	 */
	CONNECTING,
	
	/**
	 * Connection unttempted or unsuccessfull
	 */
	NOT_CONNECTED	
	
}

/**
* Defines the play mode state of the ZonePlayer
*/
public enum PlayMode {
    /**
     * Plays all tracks in the current list sequentially
     */
	NORMAL,
	/**
	 * Plays all tracks in the current list sequentially and restarts at the end
	 */
	REPEAT_ALL,
	/**
	 * Plays all tracks in the current list randomly without restarting
	 */
	SHUFFLE_NOREPEAT,
	/**
	 * Plays all tracks in the current list randomly and restarts at the end
	 */
	SHUFFLE
}

/**
 * Defines the transport state of the ZonePlayer
 */
public enum TransportState {
     /**
      * Actively playing a track
      */
	 PLAYING,
	 /**
	  * Paused playback
	  */
	 PAUSED_PLAYBACK,
	 /**
	  * Not playing or paused
	  */
	 STOPPED,
	 /**
	  * Waiting for next track
	  */
	 TRANSITIONING
}

public static class Track {
	public static final String NO_MUSIC = "[no music]";
	
	/*
	 * URI's that start with "x-sonosapi-stream" are the types of tracks that have no actual
	 * Track URI's.
	 * (ie: x-sonosapi-stream:8632?sid=160&amp;flags=-18120)
	 */
	private static final String X_SONOSAPI_STREAM = "x-sonosapi-stream"; 

	/**
	 * Tracks start as root; only the copy constructor clears the flag.
	 */
	private boolean isRootTrack = true;
	
	public static Track fromAVTransportEvent(AVTransportEvent event) {
		final AVTransportEvent.TrackMetaData data = event.getCurrentTrackMetaData();
		// Album artist wins; creator is the fallback.
		String artist = data.getAlbumArtist();
		if (artist == null) {
			artist = data.getCreator();
		}
		String track = data.getTitle();

		// A stream URI in place of a title means no real title, so the enqueued and then the
		// transport metadata titles are tried.
		if ((track == null) || StringUtils.startsWith(track, X_SONOSAPI_STREAM)) {  
			// Well, seems like track meta data is empty. Should reside in any of the other meta data elements...
			AVTransportEvent.EnqueuedTransportURIMetaData enqueued = event.getEnqueuedTransportURIMetaData();
			
			if (enqueued != null) {
				track = enqueued.getTitle();
			}

			if (track == null) {
				AVTransportEvent.AVTransportURIMetaData transport = event.getAVTransportURIMetaData();
				if (transport != null) {
					track = transport.getTitle();
				}
			}
		}
		
		// The album art URI is kept as the track URI, which AlbumArtTask appends to the player
		// address.
		final String albumUri = data.getAlbumArtURI();
		
		return new Track(artist, track, albumUri);				
	}

	private final String mArtist;
	private final String mTrackName;
	private final String mTrackURI;
	
	public Track(String artist, String track, String trackURI) {
		this.mArtist = artist;
		this.mTrackName = track;
		this.mTrackURI = trackURI;
	}
	
	public Track(Track track) {
		this.mArtist = track.getArtist();
		this.mTrackName = track.getTrackName();
		this.mTrackURI = track.getTrackURI();
		// Copies are marked non-root.
		isRootTrack = false;
	}

	public String getArtist() {
		return mArtist;
	}
	
	public String getTrackName() {
		return mTrackName;
	}

	public String getTrackURI() {
		return mTrackURI;
	}
	
	public boolean isRootTrack() {
		return isRootTrack;
	}
	
	public void setRootTrack(boolean isRootTrack) {
		this.isRootTrack = isRootTrack;
	}
}

private ConnectionState mConnection;
private PlayMode mCurrentPlayMode;
private Track mCurrentTrack;
private TransportState mCurrentTransportState;

private boolean isCrossfadeEnabled = false;

private boolean isMuted = false;
private String mName;
private String mAdress;
private int mVolume;
/**
 * Stays INVALID_UUID unless a constructor or setUUID sets it.
 */
private String UUID = INVALID_UUID; // Default

/**
 * Players made without an SSID carry NO_SSID and are removed by any SSID filter that does not
 * match that value.
 */
private String mSSID = NO_SSID;
private boolean visible = true;

/**
  * Builds a new ZonePlayer
  * @param name ZonePlayer name
  * @param adress IP adress of ZonePlayer
  */
public ZonePlayer(String name, String adress) {
	mName = name;
	mAdress = adress;
	// Sets non-null defaults so getTrack and getConnectionState never return null after
	// construction.
	init();
}

/**
  * Builds a new instance of a ZonePlayer with given UUID
  * @param UUID A UUID to associate with 
  * @param name ZonePlayer name
  * @param adress IP adress of ZonePlayer
  */
public ZonePlayer(String UUID, String name, String adress) {
	this(name, adress);
	this.UUID = UUID;
}
public ZonePlayer(String UUID, String name, String adress, String SSID) {
	this(UUID, name, adress);
	mSSID = SSID;
}


/**
 * @return SSID this player is associated with
 */
public String getAssociatedSSID() {
	return mSSID;
}

/**
 * @param SSID to associate with
 */
public void setAssociatedSSID(String SSID) {
	mSSID = SSID;
}


/**
  * @return IP Adress of {@link ZonePlayer}
  */
public String getAdress() {
	return mAdress;
}

/**
  * @return {@link ConnectionState} of {@link ZonePlayer}
  */
public ConnectionState getConnectionState() {
	return mConnection;
}

/**
  * @return {@link PlayMode} of {@link ZonePlayer}
  */
public PlayMode getCurrentPlayMode() {
	return mCurrentPlayMode;
}

/**
  * @return Name of {@link ZonePlayer}
  */
public String getName() {
	return mName;
}

/**
  * @return current {@link Track} for the {@link ZonePlayer}
  */
public Track getTrack() {
	return mCurrentTrack;
}

/**
  * @return {@link TransportState} of {@link ZonePlayer}
  */
public TransportState getTransportState() {
	return mCurrentTransportState;
}

/**
  * @return UUID of {@link ZonePlayer}
  */
public String getUUID() {
	return UUID;
}

/**
  * @return Volume in in percent of maximum volume
  */
public int getVolume() {
	return mVolume;
}

public boolean isCrossfadeEnabled() {
	return isCrossfadeEnabled;
}

public boolean isMuted() {
	return isMuted;
}


public boolean isVisible() {
	return visible;
}
public void setConnectionState(final ConnectionState state) {
	mConnection = state;
}

/**
  * @param crossfade {@link Boolean} indicates of crossfade is enabled or not
  */
public void setCrossfade(boolean crossfade) {
	isCrossfadeEnabled = crossfade;
}

/**
  * @param mode {@link PlayMode} to set
  */
public void setCurrentPlayMode(final PlayMode mode) {
	this.mCurrentPlayMode = mode;
}

public void setMuted(final boolean isMuted) {
	this.isMuted = isMuted;
}

/**
  * Sets the current {@link Track} to the ZonePlayer
  * @param track {@link Track} to set 
  */
public void setTrack(final Track track) {
	mCurrentTrack = track;
}

/**
  * Sets the {@link TransportState} of the ZonePlayer
  * @param mode {@link TransportState} to set
  */
public void setTransportState(final TransportState mode) {
	mCurrentTransportState = mode;
}

/**
  * Sets the volume to the given percentage of the maximum volume
  * @param volume
  */
public void setVolume(final int volume) {
	this.mVolume = volume;
}

public void setVisible(boolean visible)
{
	this.visible = visible;
}
public final JSONObject toJSON() throws JSONException
{
	JSONObject result = new JSONObject();
	
	// accumulate on fresh keys stores plain values; a null value is skipped by JSONObject.
	result.accumulate(JSON_UUID, getUUID()); 
	result.accumulate(JSON_NAME, getName());
	result.accumulate(JSON_ADRESS, getAdress());
	result.accumulate(JSON_SSID, getAssociatedSSID());
	
	return result;
}

private void init() {
	mCurrentTransportState = TransportState.STOPPED;
	mCurrentPlayMode = PlayMode.NORMAL;
	// An empty track makes TrackFormatter show NO_MUSIC.
	mCurrentTrack = new Track(null, null, null);
	mConnection = ConnectionState.NOT_CONNECTED; 	
}

protected void setAdress(final String adress) {
	mAdress = adress;
}

/**
  * Sets the name of the ZonePlayer
  */
protected void setName(String name) {
	this.mName = name;
}

/**
  * Sets the UUID of the ZonePlayer
  */
protected void setUUID(final String uuid) {
	UUID = uuid;
}
}
