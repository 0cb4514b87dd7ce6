/*
 * Lets the user choose which visible players belong to one coordinator's group, then sends the
 * changes to the players. onCreate puts the coordinator at the top of the list and fills the
 * selection set with the coordinator's current visible members. GroupAdapter reads that same set
 * to draw check marks, and row clicks edit it. On Done the selection is compared with the members
 * to get the players joining and leaving. If every member leaves and none join, the user is asked
 * to confirm. Otherwise a background thread sends join actions first, then standalone actions, and
 * the screen finishes at once.
 */
package se.zalravia.sonos.sonos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.soap.ActionInvoker;
import se.zalravia.sonos.soap.actions.avtransport.BecomeCoordinatorOfStandaloneGroup;
import se.zalravia.sonos.soap.actions.avtransport.SetAVTransportURI;
import se.zalravia.sonos.sonos.AlbumArtTask;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ZonePlayer.Track;

/**
 * Dialog-style screen for editing which visible players are grouped with one coordinator; finishes
 * at once when no player id, or the id of no known player, is passed.
 */
public class GroupActivity extends Activity {
	
	/**
	 * Rows of the list, with the coordinator first; indexes here are the adapter positions the
	 * click listener receives.
	 */
	private List<ZonePlayer> players;
	/**
	 * Group members as found at creation; the baseline that selectedPlayers is compared against on
	 * Done.
	 */
	private List<ZonePlayer> members;
	private ZonePlayer coordinator;
	private ListView list;
	/**
	 * Players currently checked; shared by reference with GroupAdapter, so check marks follow
	 * edits made in OnListClickListener.
	 */
	private Set<ZonePlayer> selectedPlayers;
	/**
	 * Last album art loaded for the coordinator, kept so it can be shown again when the selection
	 * goes from empty back to non-empty.
	 */
	private Bitmap albumArt;
	private ImageView image;
	private ActionInvoker invoker;
	private ZoneManager manager;

	public final static String EXTRA_PLAYER_UUID = "EXTRA_PLAYER_UUID";
	public final static String ACTION_GROUP = "se.zalravia.sonos_ACTION_GROUP";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uuid = getIntent().getStringExtra(EXTRA_PLAYER_UUID);

		// The player must be known to ZoneManager, because coordinator is used below without null
		// checks.
		if (uuid == null || ZoneManager.getInstance().getZonePlayerById(uuid) == null) {
			finish();
		} else {
			// Not-touch-modal together with watch-outside delivers touches outside the window to
			// onTouchEvent as ACTION_OUTSIDE, which closes the screen.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

			setContentView(R.layout.dialog_group);

			invoker = new ActionInvoker();

			list = (ListView) findViewById(R.id.group_list);
			image = (ImageView) findViewById(R.id.group_albumart);

			final String currentSSID = WiFiManager.getNetworkSSID(this);
			manager = ZoneManager.getInstance();
			coordinator = manager.getZonePlayerById(uuid);
			players = manager.getVisibleZonePlayers(currentSSID);
			// Keeps the coordinator at row 0 of the list, even when it is not among the visible
			// players.
			if (players.indexOf(coordinator) != 0) {
				players.remove(coordinator);
				players.add(0, coordinator);
			}
			members = manager.getVisibleMembers(currentSSID, coordinator);
			// A copy, so unchecking rows does not change members.
			selectedPlayers = new HashSet<ZonePlayer>(members);

			list.setAdapter(new GroupAdapter(players, selectedPlayers, this));
			list.setOnItemClickListener(new OnListClickListener());

			Button done = (Button) findViewById(R.id.button1);
			done.setOnClickListener(new OnDoneListener());

			Button cancel = (Button) findViewById(R.id.button2);
			cancel.setOnClickListener(new OnFinishListener());

			setTrackLabel(coordinator.getTrack());

			int albumSize = (int)getResources().getDimension(R.dimen.groupAlbumSize);
			
			// Loads the coordinator's art at the groupAlbumSize dimension; a null result leaves
			// both the image and albumArt unchanged.
			AlbumArtTask artTask = new AlbumArtTask(coordinator, albumSize, albumSize) {
				@Override
				public void onAlbumRetrived(Bitmap album) {
					
					if (album != null) {
						image.setImageBitmap(album);
						albumArt = album;
					}
				}
			};
			artTask.execute();

		}

	}

	/**
	 * Hides the artist and shows a placeholder only when both fields are null; if only one is
	 * null, it is passed to setText as is.
	 */
	private void setTrackLabel(Track t) {
		TextView txArtist = (TextView) findViewById(R.id.group_artist);
		TextView txSong = (TextView) findViewById(R.id.group_song);
		String artist = t.getArtist();
		String track = t.getTrackName();

		if (track == null && artist == null) {
			txArtist.setVisibility(View.INVISIBLE);
			txSong.setText("[no music]");
		} else {
			txArtist.setVisibility(View.VISIBLE);
			txArtist.setText(artist);
			txSong.setText(track);
		}

	}

	/**
	 * Row ids are positions. Rows are recycled through convertView, so each getView call resets
	 * both the text and the checked state.
	 */
	private final class GroupAdapter extends BaseAdapter {

		private Context context;
		private Collection<ZonePlayer> selected;
		private List<ZonePlayer> list;

		public GroupAdapter(List<ZonePlayer> list, Collection<ZonePlayer> selected, Context context) {
			this.context = context;
			this.list = list;
			this.selected = selected;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ZonePlayer getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View view = null;

			if (convertView != null) {
				view = convertView;
			} else {
				view = View.inflate(context, R.layout.list_item_group, null);
			}

			CheckedTextView text = (CheckedTextView) view.findViewById(R.id.text1);
			ZonePlayer player = getItem(position);

			text.setText(player.getName());
			text.setChecked(selected.contains(player));

			return view;
		}
	}

	private class OnListClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The row view is cast directly, so the root of list_item_group must be a
			// CheckedTextView.
			CheckedTextView text = (CheckedTextView) view;

			ZonePlayer player = players.get(position);

			// Comparing the size before and after this click shows whether the selection moved
			// into or out of the empty state. For example, 0 before and 1 after restores the
			// coordinator's track and art.
			final int selectedBefore = selectedPlayers.size();
			// The view's checked state, not the set, decides between add and remove; the view is
			// flipped only after the header is updated.
			if (!text.isChecked()) {
				selectedPlayers.add(player);
			} else {
				selectedPlayers.remove(player);
			}

			// With nothing selected, the header shows an empty track and the default art.
			if (selectedPlayers.size() == 0) {
				setTrackLabel(new Track(null, null, null));
				image.setImageResource(R.drawable.albumart_empty);
			} else if (selectedBefore == 0 && selectedPlayers.size() > 0) {
				setTrackLabel(coordinator.getTrack());
				if (albumArt != null) {
					image.setImageBitmap(albumArt);
				}
			}

			text.setChecked(!text.isChecked());
		}

	}

	private class OnDoneListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onGroupPreCheck();
		}

	}
	
	private class OnFinishListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			GroupActivity.this.finish();
		}

	}

	/**
	 * Sends SetAVTransportURI, built from the coordinator, to the player; this is the join step
	 * for each joining player.
	 */
	private void groupPlayerWithCoordinator(ZonePlayer player) {
		invoker.invokeAction(new SetAVTransportURI(coordinator, false), player);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			finish();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Two actions in order: the player first becomes coordinator of its own group, then its
	 * transport URI is set from itself with the flag true.
	 */
	private void makePlayerStandalone(ZonePlayer player) {
		invoker.invokeAction(new BecomeCoordinatorOfStandaloneGroup(), player);
		invoker.invokeAction(new SetAVTransportURI(player, true), player);
	}

	/**
	 * The network calls run on a new thread, and the activity finishes right away without waiting
	 * for them.
	 */
	private void onExecuteGroupAction(final List<ZonePlayer> leaving, final List<ZonePlayer> joining) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ZonePlayer coo = null;
				for (ZonePlayer player : joining) {
					groupPlayerWithCoordinator(player);
				}
				// A leaving coordinator is removed from leaving and handled last. First comes a
				// pause of 500 ms per joining player (3 joining gives 1500 ms), then the other
				// leavers go standalone, then another 500 ms per remaining leaver. Interrupted
				// sleeps are ignored and the sequence continues.
				if (leaving.contains(coordinator)) {
					int index = leaving.indexOf(coordinator);
					coo = leaving.remove(index);
					try {
						Thread.sleep(joining.size() * 500);	
					} catch (InterruptedException e) {}
				}
				for (ZonePlayer player : leaving) {
					makePlayerStandalone(player);
				}
				try {
					Thread.sleep(leaving.size() * 500);	
				} catch (InterruptedException e) {}
				if(coo != null) {
					makePlayerStandalone(coo);
				}
			}
		});
		t.start();
		
		finish();
	}

	/**
	 * Joining is selected minus members, and leaving is members minus selected. For example,
	 * members {A,B} and selected {B,C} give joining [C] and leaving [A]. The order of joining
	 * follows HashSet iteration.
	 */
	private void onGroupPreCheck() {

		List<ZonePlayer> leaving = new ArrayList<ZonePlayer>();
		List<ZonePlayer> joining = new ArrayList<ZonePlayer>();

		for (ZonePlayer player : selectedPlayers) {
			if (!members.contains(player)) {
				joining.add(player);
			}
		}

		for (ZonePlayer player : members) {
			if (!selectedPlayers.contains(player)) {
				leaving.add(player);
			}
		}

		// Confirmation is asked only when every member leaves and nobody joins, which includes the
		// case of no members at all.
		if (leaving.containsAll(members) && joining.size() == 0) {
			confirmLeaveAll();
		} else {
			onExecuteGroupAction(leaving, joining);
		}
	}

	/**
	 * On yes, each member is made standalone directly from the click handler, in members order,
	 * and then the screen closes. On no, only the dialog closes and the current selection stays.
	 */
	private void confirmLeaveAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.group_no_selected_title);
		builder.setMessage(R.string.group_no_selected_message);
		builder.setCancelable(false);

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (ZonePlayer player : members) {
					makePlayerStandalone(player);
				}
				finish();
			}
		});

		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}

}
