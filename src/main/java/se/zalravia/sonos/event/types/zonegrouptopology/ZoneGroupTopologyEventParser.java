/*
 * Turns a zone-group topology event into a list of ZoneGroup objects, using the Bundle as scratch
 * state across the pull-parser callbacks. Each ZoneGroup start tag appends its coordinator to an
 * ordered list and makes it the current one. Each ZoneGroupMember after it that is not a zone
 * bridge goes into a list stored under that coordinator's string as the Bundle key. Its invisible
 * flag is stored under "member" plus its UUID. Closing a ZoneGroup drops a coordinator that
 * gathered no members, and onFinishedEvent builds one ZoneGroup per remaining coordinator, in tag
 * order.
 */
package se.zalravia.sonos.event.types.zonegrouptopology;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import se.zalravia.sonos.event.Event;
import se.zalravia.sonos.event.EventParser;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEvent.ZoneGroup;

public class ZoneGroupTopologyEventParser extends EventParser<ZoneGroupTopologyEvent>{

	private static final String BUNDLE_MEMBER = "member";
	private static final String ATTR_IS_BRIDGE = "IsZoneBridge";
	private static final String ATTR_INVISIBLE = "Invisible";
	private static final String VALUE_TRUE = "1";
	private static final String ATTR_UUID = "UUID";
	private static final String TAG_ZONEGROUP_MEMBER = "ZoneGroupMember";
	private static final String TAG_ZONEGROUP = "ZoneGroup";
	private static final String ATTR_COORDINATOR = "Coordinator";
	private static final String KEY_CURRENT_COORDINATOR = "Coordinator";
	
	private static final String KEY_COORDINATORS = "Coordinators";

	@Override
	protected void onStartEvent(XmlPullParser xpp, Bundle args) {
		// Not used
	}

	@Override
	protected void onStartTag(XmlPullParser xpp, Bundle args) {
		if (xpp.getName().equals(TAG_ZONEGROUP)) {
			
			String coordinator = xpp.getAttributeValue(null, ATTR_COORDINATOR);
			
			ArrayList<String> coordinators = args.getStringArrayList(KEY_COORDINATORS);
			
			if(coordinators == null){
				coordinators = new ArrayList<String>();
			}
			
			// A coordinator that heads two ZoneGroup tags is added twice here.
			coordinators.add(coordinator);
			
			args.putStringArrayList(KEY_COORDINATORS, coordinators);
			
			// Members read until the next ZoneGroup tag are filed under this coordinator.
			args.putString(KEY_CURRENT_COORDINATOR, coordinator);
			
		} else if(xpp.getName().equals(TAG_ZONEGROUP_MEMBER)){
			
			String UUID = xpp.getAttributeValue(null, ATTR_UUID);
			boolean isBridge = VALUE_TRUE.equals(xpp.getAttributeValue(null, ATTR_IS_BRIDGE));
			boolean invisible = VALUE_TRUE.equals(xpp.getAttributeValue(null, ATTR_INVISIBLE));
			String coordinator = args.getString(KEY_CURRENT_COORDINATOR);
			
			// Zone bridges are left out of every group. A group made only of bridges therefore
			// ends with no member list.
			if(!isBridge){
				
				// The member list is keyed by the raw coordinator string, so it builds up across
				// all of that group's ZoneGroupMember tags.
				ArrayList<String> members = args.getStringArrayList(coordinator);
				
				if(members == null){
					members = new ArrayList<String>();
				}
				
				members.add(UUID);
				// The prefix keeps this flag key apart from the coordinator-keyed lists. For UUID
				// X the key is "memberX".
				args.putBoolean(BUNDLE_MEMBER + UUID, invisible);
				args.putStringArrayList(coordinator, members);
			}
		}

	}

	@Override
	protected void onEndTag(XmlPullParser xpp, Bundle args) {
		if(xpp.getName().equals(TAG_ZONEGROUP)){
			
			String coordinator = args.getString(KEY_CURRENT_COORDINATOR);
			
			ArrayList<String> members = args.getStringArrayList(coordinator);
			
			// No stored list means the group had no members other than bridges. Its coordinator is
			// removed, so onFinishedEvent builds no group for it.
			if(members == null){
				args.remove(coordinator);
				ArrayList<String> coordinators = args.getStringArrayList(KEY_COORDINATORS);
				coordinators.remove(coordinator);
			}
			
		}
	}

	@Override
	protected void onEndEvent(XmlPullParser xpp, Bundle args) {
		// Not used
	}

	@Override
	protected ZoneGroupTopologyEvent onFinishedEvent(Bundle args, Event event) {
		
		List<String> coordinators = args.getStringArrayList(KEY_COORDINATORS);
		List<ZoneGroup> groups = new ArrayList<ZoneGroup>();
		
		// An event that carries only other state variables has no ZoneGroup tag, and so no groups.
		if(coordinators == null){
			coordinators = new ArrayList<String>();
		}
		
		for (String coordinator : coordinators) {
			
			List<String> members = args.getStringArrayList(coordinator);
			List<String> invisible = new ArrayList<String>();
			
			// Each coordinator still listed has a member list, because onEndTag removed those
			// without one.
			for (String member : members) {
				// getBoolean returns false for a missing key, so a member counts as invisible only
				// when its Invisible attribute was "1".
				if(args.getBoolean(BUNDLE_MEMBER + member)){
					invisible.add(member);
				}
			}
			ZoneGroup group = new ZoneGroup(coordinator, members, invisible);
			
			groups.add(group);
		}
		
		return new ZoneGroupTopologyEvent(event, groups);
	}

}
