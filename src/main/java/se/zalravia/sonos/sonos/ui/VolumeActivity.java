package se.zalravia.sonos.sonos.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.List;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.SonosApplication.OnNewPlayerEventListener;
import se.zalravia.sonos.event.Event;
import se.zalravia.sonos.event.types.renderingcontrol.RenderingControlEvent;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.soap.ActionInvoker;
import se.zalravia.sonos.soap.actions.renderingcontrol.SetMute;
import se.zalravia.sonos.soap.actions.renderingcontrol.SetRelativeVolume;
import se.zalravia.sonos.soap.actions.renderingcontrol.SetVolume;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.StandardSettingsActivity;

/**
 * Dialog which allowes volume manipulation per room by showing a
 * {@link SeekBar} for each {@link ZonePlayer}.
 * 
 */
public class VolumeActivity extends Activity implements OnNewPlayerEventListener {

	public static final String EXTRA_PLAYER_UUID = "EXTRA_PLAYER_UUID";
	private ListView list;
	private List<ZonePlayer> players;
	private ActionInvoker invoker;
	public boolean isDragging;

	private final OnCheckedChangeListener muteListener = new MuteListener();

	private final OnSeekBarChangeListener seekListener = new VolumeListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String uuid = getIntent().getStringExtra(EXTRA_PLAYER_UUID);

		if (uuid == null) {
			finish();
		} else {
			// "hack" to have the Activity behave like a dialog and get
			// notified of touches outside it
			getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
			getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

			setContentView(R.layout.dialog_volume);

			invoker = new ActionInvoker();
			list = (ListView) findViewById(android.R.id.list);

			// Get current player and the rest of the players
			ZoneManager manager = ZoneManager.getInstance();
			ZonePlayer coordinator = manager.getZonePlayerById(uuid);
			// Only members visible on the current Wi-Fi network are listed. An empty result shows
			// the empty view.
			players = manager.getVisibleMembers(WiFiManager.getNetworkSSID(this), coordinator);

			// Add VolumeAdapter to list
			list.setAdapter(new VolumeAdapter());
			list.setEmptyView(findViewById(android.R.id.empty));
			// This makes volume keys that are not consumed by onKeyDown act on the phone's music
			// stream.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Close activity if user touched outside the dialog
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((SonosApplication) getApplicationContext()).registerOnNewPlayerEventListener(this);
	}

	@Override
	protected void onPause() {
		// The listener is removed on pause and added again on resume, so UI refreshes stop only
		// while the dialog is not in the foreground.
		super.onPause();
		((SonosApplication) getApplicationContext()).unregisterOnNewPlayerEventListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				onGroupVolumeUp();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				onGroupVolumeDown();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	private void onGroupVolumeDown() {
		// Adjust volume on all players
		for (ZonePlayer player : players) {
			invoker.invokeAction(
					new SetRelativeVolume(-StandardSettingsActivity.VolumeSettings.getVolumeSteps(this)), player);
		}
	}

	private void onGroupVolumeUp() {
		// Adjust volume on all players
		for (ZonePlayer player : players) {
			invoker.invokeAction(new SetRelativeVolume(StandardSettingsActivity.VolumeSettings.getVolumeSteps(this)),
					player);
		}
	}

	@Override
	public void onNewEvent(String UUID, Class<? extends Event> eventClass) {
		// Refreshes are held back while a seek bar is being dragged. Otherwise the rebuilt rows
		// would reset the slider under the user's finger.
		if (eventClass.equals(RenderingControlEvent.class) && !isDragging) {
			// Rendering state has changed - update UI
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		}

	}

	private class MuteListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			ZonePlayer player = (ZonePlayer) view.getTag();
			invoker.invokeAction(new SetMute(isChecked), player);
		}
	}

	/**
	 * {@link BaseAdapter} which builds
	 * <code>list_item_volume</code> for each member of the Zone.
	 * 
	 */
	private class VolumeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public ZonePlayer getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// convertView is intentionally not reused - a new row is
			// inflated every time
			View row = View.inflate(VolumeActivity.this, R.layout.list_item_volume, null);
			ZonePlayer player = getItem(position);

			TextView title = (TextView) row.findViewById(R.id.volume_zone_name);
			title.setText(player.getName());

			CheckBox mute = (CheckBox) row.findViewById(R.id.volume_checkbox);
			mute.setChecked(player.isMuted());
			mute.setOnCheckedChangeListener(muteListener);
			// The tag identifies the player for the shared listener. Because setChecked runs
			// before the listener is attached, filling in the row does not send a SetMute.
			mute.setTag(player);

			SeekBar volume = (SeekBar) row.findViewById(R.id.volume_seek_bar);
			// The listener is attached after the progress is set. onProgressChanged also checks
			// fromUser, so only user drags send SetVolume.
			volume.setProgress(player.getVolume());
			volume.setOnSeekBarChangeListener(seekListener);
			volume.setTag(player);

			return row;
		}
	}

	private class VolumeListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar view, int value, boolean fromUser) {
			ZonePlayer player = (ZonePlayer) view.getTag();
			if (fromUser) {
				// Only send changes made by the user
				invoker.invokeAction(new SetVolume(value), player);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isDragging = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isDragging = false;
		}
	}
}
