package se.zalravia.sonos.sonos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton registry of players and their zone groups; each player maps to its coordinator, and a
 * lone player maps to itself.
 */
public class ZoneManager
{
	public interface OnPlayerAddedListener
	{
		void onPlayerAdded(ZonePlayer player);
	}
	
	public interface OnPlayerUpdatedListener
	{
		void onPlayerNameUpdated(ZonePlayer player);
		void onPlayerAdressUpdated(ZonePlayer player);
		void onPlayerSSIDUpdated(ZonePlayer player);	
	}
	
	private static ZoneManager mInstance;
	private final Set<ZonePlayer> mZonePlayers = Collections.synchronizedSet(new HashSet<ZonePlayer>());
	private final Map<ZonePlayer, ZonePlayer> mCoordinatorMap = new ConcurrentHashMap<ZonePlayer, ZonePlayer>();
	
	private List<OnPlayerAddedListener> mAddListeners = new ArrayList<OnPlayerAddedListener>();
	private List<OnPlayerUpdatedListener> mUpdateListeners = new ArrayList<OnPlayerUpdatedListener>();
	
	/**
	 * Lazy creation is synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized ZoneManager getInstance() {
		if (mInstance == null) {
			mInstance = new ZoneManager();
		}
		return mInstance;
	}

	private ZoneManager() {
	}
	
	/**
	 * Adds a ZonePlayer to the {@link ZoneManager}
	 * @param player {@link ZonePlayer} to add
	 */
	public void addZonePlayer(ZonePlayer player) {

		// Set semantics make a duplicate add a no-op, so listeners only hear about new players.
		boolean added = mZonePlayers.add(player);
		
		if (added) {
			// A new player starts as its own coordinator so it appears in getCoordinators.
			setCoordinator(player, player);	
			for (OnPlayerAddedListener l : mAddListeners) {
				l.onPlayerAdded(player);
			}						
		}
	}
	
	/**
	 * Removes non visible {@link ZonePlayer}s in the given list
	 * @param list List to filter
	 */
	public static void filterNonVisible(List<ZonePlayer> list) {
		Iterator<ZonePlayer> iterator = list.iterator();
		while (iterator.hasNext()) {
			ZonePlayer player = iterator.next();
			if (!player.isVisible()) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Removes linked {@link ZonePlayer}s if the associated SSID is not equal to given SSID 
	 * @param SSID
	 * @param list
	 */
	public static void filterNotOnSSID(String SSID, List<ZonePlayer> list) {
		Iterator<ZonePlayer> iterator = list.iterator();
		while (iterator.hasNext()) {
			ZonePlayer player = iterator.next();
			// A null associated SSID throws here; the SSID argument is compared ignoring case.
			if (!player.getAssociatedSSID().equalsIgnoreCase(SSID)) {
				iterator.remove();
			}
		}
	}	

	/**
	 * Returns the {@link ZonePlayer} for the zone the given @param player
	 * is grouped with. If isolated the same player will be returned.
	 * @param player {@link ZonePlayer} to get Coordinator for 
	 * @return {@link ZonePlayer} representing the Coordinator in the zone
	 *  the parameter {@link ZonePlayer} is grouped in
	 */
	public ZonePlayer getCoordinator(ZonePlayer player) {
		// Returns null for a player that is unknown or cleared by resetZoneGroups.
		return mCoordinatorMap.get(player);
	}
	
	/**
	 * @return ArrayList containing all Coordinator {@link ZonePlayer}s in 
	 * the {@link ZoneManager}
	 */
	public ArrayList<ZonePlayer> getCoordinators() {
		// ConcurrentHashMap does not lock on itself, so this block only excludes other blocks that
		// synchronize on the map.
		synchronized(mCoordinatorMap) {
			// Collected in a set because many members share one coordinator.
			Set<ZonePlayer> coordinators = new HashSet<ZonePlayer>();
			
			for (Map.Entry<ZonePlayer, ZonePlayer> entry : mCoordinatorMap.entrySet()) {
				coordinators.add(entry.getValue());
			}
			
			return sort(new ArrayList<ZonePlayer>(coordinators));
		}
	}
	
	/**
	 * Method to get linked members for a Coordinator
	 * @param Coordinator {@link ZonePlayer} to get links for  
	 * @return ArrayList with linked {@link ZonePlayer}s for Coordinator param
	 */
	public ArrayList<ZonePlayer> getMembers(ZonePlayer Coordinator) {
		synchronized(mCoordinatorMap) {
			Set<ZonePlayer> members = new HashSet<ZonePlayer>();
			
			for(Map.Entry<ZonePlayer, ZonePlayer> entry : mCoordinatorMap.entrySet()) {
				// A coordinator maps to itself, so it is listed among its own members.
				if (Coordinator.equals(entry.getValue())) {
					members.add(entry.getKey());
				}
			}
			
			return sort(new ArrayList<ZonePlayer>(members));
		}
	}
	
	/**
	 * Returns all Coordinator {@link ZonePlayer}s that are visible and in SSID
	 * @param SSID
	 * @return ArrayList of Coordinator {@link ZonePlayer}s
	 */
	public ArrayList<ZonePlayer> getVisibleCoordinators(String SSID) {
		ArrayList<ZonePlayer> coordinators = getCoordinators();
		// Filters run on a fresh copy, so the manager's state is not changed.
		filterNotOnSSID(SSID, coordinators);
		filterNonVisible(coordinators);
		
		return coordinators;
	}
	
	/**
	 * Returns all visible members of the given Coordinator in SSID 
	 * @param SSID
	 * @param coordinator
	 * @return ArrayList of member {@link ZonePlayer}s
	 */
	public ArrayList<ZonePlayer> getVisibleMembers(String SSID, ZonePlayer coordinator) {
		ArrayList<ZonePlayer> players = getMembers(coordinator);
		filterNotOnSSID(SSID, players);
		filterNonVisible(players);
		
		return players;
	}
	
	/**
	 * Returns all associated {@link ZonePlayer} that is visible on given SSID
	 * @param SSID Filter SSID
	 * @return ArrayList of {@link ZonePlayer}'s
	 */
	public ArrayList<ZonePlayer> getVisibleZonePlayers(String SSID) {
		ArrayList<ZonePlayer> players = getZonePlayersOnSSID(SSID);
		filterNonVisible(players);
		
		return players;
	}
	
	/**
	 * Gets a reference to a {@link ZonePlayer} by its IP Adress
	 * @param adress IP Adress to search for
	 * @return {@link ZonePlayer} with IP Adress being the given param.
	 * null if none is found.
	 */
	public ZonePlayer getZonePlayerByAdress(String adress)
	{
		synchronized (mZonePlayers)
		{
			for (ZonePlayer player : mZonePlayers)
			{
				if (player.getAdress().equals(adress))
				{
					return player;
				}
			}
			return null;
		}
	}
	
	/**
	 * Gets a reference to a {@link ZonePlayer} by its UUID
	 * @param UUID
	 * @return {@link ZonePlayer} with the given ID,
	 * a null value if none is found
	 */
	public ZonePlayer getZonePlayerById(String UUID) {
		synchronized (mZonePlayers) {
			for (ZonePlayer player : mZonePlayers) {
				if (player.getUUID().equals(UUID)) {
					return player;
				}
			}					
			
			return null;		
	
		}
	}
	
	/**
	 * @return ArrayList containing all {@link ZonePlayer}'s in the {@link ZoneManager}
	 */
	public ArrayList<ZonePlayer> getZonePlayers() {
		synchronized(mZonePlayers) {
			return sort(new ArrayList<ZonePlayer>(mZonePlayers));
		}
	}
	
	/**
	 * @param IDs List of UUIDs to get instances for
	 * @return ArrayList containing references to {@link ZonePlayer}'s
	 */
	public ArrayList<ZonePlayer> getZonePlayers(String[] IDs) {
		synchronized(mZonePlayers) {
			ArrayList<ZonePlayer> players = new ArrayList<ZonePlayer>();
			for (ZonePlayer player : mZonePlayers) {
				
				// Players are matched in set order, so the result order comes from sort, not from
				// IDs; duplicate IDs add a player twice.
				for (String ID : IDs) {
					if (player.getUUID().equals(ID)) {
						players.add(player);
					}
				}
			}
			
			return sort(players);		
		}
	}
	
	public ArrayList<ZonePlayer> getZonePlayersOnSSID(String SSID) {
		synchronized(mZonePlayers) {

			ArrayList<ZonePlayer> players = new ArrayList<ZonePlayer>(mZonePlayers);
			filterNotOnSSID(SSID, players);
			return sort(players);
		}		
	}
	
	/**
	 * Adds a {@link OnPlayerAddedListener} that listens to the event when a {@link ZonePlayer}
	 *  is added to the {@link ZoneManager}
	 * @param l {@link OnPlayerAddedListener} to add
	 */
	public void registerOnPlayerAddedListener(OnPlayerAddedListener l) {
		// Plain ArrayList; registering during a notification loop throws
		// ConcurrentModificationException.
		mAddListeners.add(l);
	}
	/**
	 * Registers a {@link OnPlayerUpdatedListener} to listen to the event of a 
	 * {@link ZonePlayer} update
	 * @param l {@link OnPlayerUpdatedListener} to add
	 */
	public final void registerOnPlayerUpdatedListener(OnPlayerUpdatedListener l) {
		mUpdateListeners.add(l);
	}
	
	public void removeZonePlayer(ZonePlayer player) {
		synchronized(mCoordinatorMap) {
			// The player's own entry goes; members that pointed to it as coordinator are left
			// standing alone, as a new player starts.
			mCoordinatorMap.remove(player);
			for (Map.Entry<ZonePlayer, ZonePlayer> entry : mCoordinatorMap.entrySet()) {
				if (player.equals(entry.getValue())) {
					entry.setValue(entry.getKey());
				}
			}
		}
		synchronized(mZonePlayers) {
			mZonePlayers.remove(player);	
		}		
	}
	
	public void resetZoneGroups() {
		// Every player loses its coordinator until setCoordinator is called again, so
		// getCoordinators returns empty.
		mCoordinatorMap.clear();
	}
	
	/**
	 * Defines a relationship amongst players in following manner:
	 * <p>{key ZonePlayer to string} -> {value ZonePlayer}
	 * <p>e.g if Living Room is Coordinator for Bedroom:
	 * <p>Bedroom -> Living Room
	 * <p>Bedroom is member of Living Room zone
	 *  
	 * @param Coordinator ZonePlayer to set relationship to
	 * @param members All members to be grouped under Coordinator
	 */
	public void setCoordinator(ZonePlayer Coordinator, List<ZonePlayer> members) {
		for (ZonePlayer player : members) {
			setCoordinator(Coordinator, player);
		}
	}
	
	/**
	 * Defines a relationship amongst players in following manner:
	 * <p>{key ZonePlayer to string} -> {value ZonePlayer}
	 * <p>e.g if Living Room is Coordinator for Bedroom:
	 * <p>Bedroom -> Living Room
	 * <p>Bedroom is member of Living Room zone
	 *  
	 * @param Coordinator ZonePlayer to set relationship to
	 * @param player Member to be grouped under Coordinator
	 */
	public void setCoordinator(ZonePlayer Coordinator, ZonePlayer player) {
			// Overwrites any earlier coordinator, so a player belongs to one zone at a time.
			mCoordinatorMap.put(player, Coordinator);
	}
	
	/**
	 * Remove a previously added {@link OnPlayerAddedListener}
	 * @param l {@link OnPlayerAddedListener} to remove
	 */
	public void unregisterOnPlayerAddedListener(OnPlayerAddedListener l) {
		mAddListeners.remove(l);
	}
	
	/**
	 * Removes a {@link OnPlayerUpdatedListener} to listen to the event of a 
	 * {@link ZonePlayer} update
	 * @param l {@link OnPlayerUpdatedListener} to remove
	 */
	public void unregisterOnPlayerUpdatedListener(OnPlayerUpdatedListener l) {
		mUpdateListeners.remove(l);
	}
	
	/**
	 * Null arguments are skipped; each non-null field is set before its listeners are told.
	 */
	public final void updatePlayer(ZonePlayer player, String adress, String name, String SSID) {
		if (adress != null) {
			player.setAdress(adress);
			for (OnPlayerUpdatedListener l : mUpdateListeners) {
				l.onPlayerAdressUpdated(player);
			}			
		}
		
		if (name != null) {
			player.setName(name);
			for (OnPlayerUpdatedListener l : mUpdateListeners) {
				l.onPlayerNameUpdated(player);
			}
		}
		
		if (SSID != null) {
			player.setAssociatedSSID(SSID);
			for (OnPlayerUpdatedListener l : mUpdateListeners) {
				l.onPlayerSSIDUpdated(player);
			}
		}
	}
	
	/**
	 * Sorts a list in ascending order based on the name of the {@link ZonePlayer}
	 * @param list {@link ZonePlayer} list to sort
	 * @return List with sorted players
	 */
	private ArrayList<ZonePlayer> sort(ArrayList<ZonePlayer> list) {
		
		Collections.sort(list, new Comparator<ZonePlayer>() {

			@Override
			public int compare(ZonePlayer lhs, ZonePlayer rhs) {
				// Sorting fails on a null name; comparison ignores case.
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		
		return list;
	} 

}
