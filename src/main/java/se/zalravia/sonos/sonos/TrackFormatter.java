/*
 * Builds a player's one-line status text: "title - artist" when both are known, "Radio - title"
 * when only the title is, otherwise the no-music marker.
 */
package se.zalravia.sonos.sonos;

public class TrackFormatter {
	public static String getFormattedTrack(final ZonePlayer player) {
		String trackInfo;
		final String artist = player.getTrack().getArtist();
		final String track = player.getTrack().getTrackName();

		if (artist != null && track != null) {
			trackInfo = track + " - " + artist;
		} else if (track != null) {
			trackInfo = "Radio - " + track;
		} else {
			trackInfo = ZonePlayer.Track.NO_MUSIC;
		}
		// A NOT_CONNECTED or CONNECTING state replaces whatever track text was built above.
		switch (player.getConnectionState())
		{
			case NOT_CONNECTED:
				trackInfo = "Unable to connect";
				break;
			case CONNECTING:
				trackInfo = "Connecting";
				break;
			default:
				break;
		}

		return trackInfo;
	}
}
