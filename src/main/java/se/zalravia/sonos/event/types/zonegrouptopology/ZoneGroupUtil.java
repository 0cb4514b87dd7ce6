package se.zalravia.sonos.event.types.zonegrouptopology;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.sonos.ZonePlayer;

/**
 * Reads players straight from the raw XML text instead of the parsed event.
 */
public class ZoneGroupUtil {
	
	/**
	 * @param context
	 * @param xml
	 * @return a List of all ZonePlayers included in the ZoneGroupEvent
	 */
	public static List<ZonePlayer> getZonePlayersInEvent(Context context, String xml){
		
		// The network SSID, null when Wi-Fi is not connected; each ZonePlayer is tagged with it.
		String ssid = WiFiManager.getNetworkSSID(context);
		List<ZonePlayer> players = new ArrayList<ZonePlayer>();
		
		// Splitting on "><" leaves each element starting with its tag name, so startsWith matches
		// ZoneGroupMember elements.
		String[] split = StringEscapeUtils.unescapeHtml(xml).split("><");
		
		for (String string : split) {
			
			if(string.startsWith("ZoneGroupMember") && !string.contains("IsZoneBridge")){
				String adress = StringUtils.substringBetween(string, "Location=\"", "\"");
				
				String name = StringUtils.substringBetween(string, "ZoneName=\"", "\"");
				String uuid = StringUtils.substringBetween(string, "UUID=\"", "\"");
				
				String local_adress = StringUtils.substringBetween(adress, "http://", ":");
				
				players.add(new ZonePlayer(uuid, name, local_adress, ssid));
			}
		}
		
		return players;
	}
}
