package se.zalravia.sonos.event.types.zonegrouptopology;

import java.util.List;

import se.zalravia.sonos.event.Event;

/**
 * One event lists every zone group, each as its coordinator plus member UUIDs.
 */
public final class ZoneGroupTopologyEvent extends Event {

	public static final String EVENT_URL="/ZoneGroupTopology/Event";
	
	private final List<ZoneGroup> groups;

	public ZoneGroupTopologyEvent(Event event, List<ZoneGroup> groups) {
		super(event);
		this.groups = groups;
	}
	
	/**
	 * @return a list of ZoneGroups with all ZonePlayers included
	 */
	public List<ZoneGroup> getZoneGroups() {
		return groups;
	}

	/**
	 * Lists are stored as passed, not copied, so changes by the caller show through the getters.
	 */
	public static class ZoneGroup {
		
		private List<String> members;
		private final String coordinator;
		private List<String> invisible;
		
		public ZoneGroup(String coordinator, List<String> member, List<String> invisible){
			this.coordinator = coordinator;
			this.members = member;
			this.invisible = invisible;
		}
		
		/**
		 * @return a list of UUIDs of zoneplayers with invisible == 1 included
		 */
		public List<String> getInvisible(){
			return invisible;
		}
		
		public String getZoneGroupCoordinator(){
			return coordinator;
		}
		
		/**
		 * @return a list of UUIDs of zoneplayers included in the group
		 */
		public List<String> getZoneGroupMembers(){
			return members;
		}
	}
}
