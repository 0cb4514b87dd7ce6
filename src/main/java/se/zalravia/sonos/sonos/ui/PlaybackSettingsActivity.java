/*
 * Shows and changes playback settings for one coordinator. Crossfade, shuffle and repeat are sent
 * to the player as actions, the volume step count is stored through
 * StandardSettingsActivity.VolumeSettings, and a performance flag is kept in private shared
 * preferences. onCreate sets each checkbox from current state before attaching its listener, so
 * those first setChecked calls send no actions. Shuffle and repeat each map the coordinator's
 * current play mode to the mode with just that one setting flipped. A touch outside the window
 * closes the screen.
 */
package se.zalravia.sonos.sonos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.soap.ActionInvoker;
import se.zalravia.sonos.soap.actions.avtransport.SetCrossfadeMode;
import se.zalravia.sonos.soap.actions.avtransport.SetPlayMode;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ZonePlayer.PlayMode;
import se.zalravia.sonos.widget.standard.StandardSettingsActivity;

public class PlaybackSettingsActivity extends Activity {
	
	public final static String EXTRA_PLAYER_UUID = "EXTRA_PLAYER_UUID";

	/**
	 * Player that the actions target; looked up once from the id extra.
	 */
	private ZonePlayer coordinator;
	private ActionInvoker invoker;

	/**
	 * Maps the chosen row to its number in volume_values and saves it, then reselects the row that
	 * matches the value read back.
	 */
	private OnItemSelectedListener volumeListener = new OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String[] values = getResources().getStringArray(R.array.volume_values);
			StandardSettingsActivity.VolumeSettings.setVolumeSteps(PlaybackSettingsActivity.this, Integer.valueOf(values[position]));
			parent.setSelection(getSelectedVolumeIndex(StandardSettingsActivity.VolumeSettings.getVolumeSteps(PlaybackSettingsActivity.this)));
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	
	private OnCheckedChangeListener crossfadeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onToggleCrossfade(isChecked);
		}
	};
	
	private OnCheckedChangeListener shuffleListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onToggleShuffle(isChecked);
		}
	};
	
	private OnCheckedChangeListener repeateListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onToggleRepeate(isChecked);
		}
	};
	
	private OnCheckedChangeListener performanceListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onTogglePerformance(buttonView, isChecked);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uuid = getIntent().getStringExtra(EXTRA_PLAYER_UUID);
		// A missing id closes the screen before any layout is set.
		if (uuid == null) {
			finish();
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
	
			setContentView(R.layout.dialog_playback);
	
			invoker = new ActionInvoker();
	
			ZoneManager manager = ZoneManager.getInstance();
			coordinator = manager.getZonePlayerById(uuid);
	
			CompoundButton check;
	
			check = (CompoundButton) findViewById(R.id.checkCrossfade);
			check.setChecked(coordinator.isCrossfadeEnabled());
	
			check = (CompoundButton) findViewById(R.id.checkShuffle);
			// Shuffle shows as on for SHUFFLE and SHUFFLE_NOREPEAT, and repeat, below, for
			// REPEAT_ALL and SHUFFLE. So SHUFFLE means both are on and NORMAL means both are off.
			if (coordinator.getCurrentPlayMode() == PlayMode.SHUFFLE || coordinator.getCurrentPlayMode() == PlayMode.SHUFFLE_NOREPEAT) {
				check.setChecked(true);
			}
	
			check = (CompoundButton) findViewById(R.id.checkRepeate);
			if (coordinator.getCurrentPlayMode() == PlayMode.REPEAT_ALL || coordinator.getCurrentPlayMode() == PlayMode.SHUFFLE) {
				check.setChecked(true);
			}
			
			check = (CompoundButton) findViewById(R.id.checkPerformance);
			// The performance flag is kept in a private preferences file and a key, both named
			// performance, with a default of false.
			SharedPreferences prefs = getSharedPreferences("performance", Context.MODE_PRIVATE);
			if(prefs.getBoolean("performance", false)) {
				check.setChecked(true);
			}
			
			// The spinner row is found from the stored step count; a count with no match selects
			// row 0.
			Spinner spinner = (Spinner)findViewById(R.id.volumeSpinner);
			spinner.setSelection(getSelectedVolumeIndex(StandardSettingsActivity.VolumeSettings.getVolumeSteps(this)));
			spinner.setOnItemSelectedListener(volumeListener);
			
			((CompoundButton) findViewById(R.id.checkCrossfade)).setOnCheckedChangeListener(crossfadeListener);
			((CompoundButton) findViewById(R.id.checkShuffle)).setOnCheckedChangeListener(shuffleListener);
			((CompoundButton) findViewById(R.id.checkRepeate)).setOnCheckedChangeListener(repeateListener);
			((CompoundButton) findViewById(R.id.checkPerformance)).setOnCheckedChangeListener(performanceListener);
		}
	}

	/**
	 * Linear search over volume_values parsed as integers. Returns the first index whose value
	 * equals steps, else 0; if the array held 5, 10, 20, steps 10 would give 1.
	 */
	private int getSelectedVolumeIndex(int steps) {
		String[] values = getResources().getStringArray(R.array.volume_values);
		for(int i = 0; i < values.length; i++) {
			if(Integer.valueOf(values[i]) == steps) {
				return i;
			}
		}
		return 0;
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

	protected void onToggleCrossfade(boolean isChecked) {
		invoker.invokeAction(new SetCrossfadeMode(isChecked), coordinator);
	}
	
	/**
	 * Turning on only shows the warning, and the flag is written true only if the warning is
	 * accepted. Turning off writes false at once.
	 */
	protected void onTogglePerformance(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
			showPerformanceWarning(buttonView);
		else
			getSharedPreferences("performance", Context.MODE_PRIVATE).edit().putBoolean("performance", false).commit();
	}

	/**
	 * The new mode depends only on the coordinator's current mode, not on isChecked: repeat is
	 * flipped and shuffle is kept. SHUFFLE_NOREPEAT becomes SHUFFLE, NORMAL becomes REPEAT_ALL,
	 * and the reverse; any other mode sends nothing.
	 */
	protected void onToggleRepeate(boolean isChecked) {
		if (coordinator.getCurrentPlayMode() == PlayMode.SHUFFLE_NOREPEAT) {
			invoker.invokeAction(new SetPlayMode(PlayMode.SHUFFLE), coordinator);
		} else if (coordinator.getCurrentPlayMode() == PlayMode.NORMAL) {
			invoker.invokeAction(new SetPlayMode(PlayMode.REPEAT_ALL), coordinator);
		} else if (coordinator.getCurrentPlayMode() == PlayMode.SHUFFLE) {
			invoker.invokeAction(new SetPlayMode(PlayMode.SHUFFLE_NOREPEAT), coordinator);
		} else if (coordinator.getCurrentPlayMode() == PlayMode.REPEAT_ALL) {
			invoker.invokeAction(new SetPlayMode(PlayMode.NORMAL), coordinator);
		}
	}

	/**
	 * Flips shuffle and keeps repeat: NORMAL becomes SHUFFLE_NOREPEAT, REPEAT_ALL becomes SHUFFLE,
	 * and the reverse.
	 */
	protected void onToggleShuffle(boolean isChecked) {
		if (coordinator.getCurrentPlayMode() == PlayMode.SHUFFLE_NOREPEAT) {
			invoker.invokeAction(new SetPlayMode(PlayMode.NORMAL), coordinator);
		} else if (coordinator.getCurrentPlayMode() == PlayMode.NORMAL) {
			invoker.invokeAction(new SetPlayMode(PlayMode.SHUFFLE_NOREPEAT), coordinator);
		} else if (coordinator.getCurrentPlayMode() == PlayMode.SHUFFLE) {
			invoker.invokeAction(new SetPlayMode(PlayMode.REPEAT_ALL), coordinator);
		} else if (coordinator.getCurrentPlayMode() == PlayMode.REPEAT_ALL) {
			invoker.invokeAction(new SetPlayMode(PlayMode.SHUFFLE), coordinator);
		}
	}

	
	/**
	 * Declining, by button or back key, unchecks the box. Because the listener is attached, this
	 * calls onTogglePerformance with false, which writes false to the flag.
	 */
	private void showPerformanceWarning(final CompoundButton buttonView) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.high_performance);
		builder.setMessage(R.string.high_performance_message);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getSharedPreferences("performance", Context.MODE_PRIVATE).edit().putBoolean("performance", true).commit();
				
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buttonView.setChecked(false);
			}
		});
		// Dismissing the dialog with the back key declines as well.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				buttonView.setChecked(false);
			}
		});
		
		builder.show();
	}
}
