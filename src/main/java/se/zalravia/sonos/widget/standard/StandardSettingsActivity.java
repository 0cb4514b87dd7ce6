package se.zalravia.sonos.widget.standard;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.pro.R;

/**
 * Settings of one standard widget: its theme and whether it shows its player's name, which apply
 * to the widget at once, and the volume step that every widget and the volume dialog use.
 */
public class StandardSettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener {

	public static final String KEY_THEME = "theme";
	public static final String KEY_SHOW_NAME = "show_name";
	public static final String KEY_VOLUME = "volume_steps";

	private SonosApplication application;
	private StandardWidget widget;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (SonosApplication) getApplicationContext();
		// When no widget is found for the id, the screen closes before any preference is shown.
		widget = (StandardWidget) application.getWidget(getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		if (widget == null) {
			finish();
			return;
		}

		// The volume step is kept in the default preferences; theme and name are kept by the
		// widget itself, so those two preferences are not persisted.
		addPreferencesFromResource(R.xml.settings);

		ListPreference theme = (ListPreference) findPreference(KEY_THEME);
		// The list's values must be the enum constant names: valueOf in onPreferenceChange turns
		// them back, and any other string throws.
		theme.setValue(widget.getWidgetTheme().getTheme().name());
		theme.setOnPreferenceChangeListener(this);

		CheckBoxPreference showName = (CheckBoxPreference) findPreference(KEY_SHOW_NAME);
		showName.setChecked(widget.isShowingPlayerName());
		showName.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (KEY_THEME.equals(preference.getKey())) {
			WidgetThemeFactory.Themes theme = WidgetThemeFactory.Themes.valueOf((String) newValue);
			widget.setTheme(WidgetThemeFactory.getWidgetTheme(widget.getClass(), theme));
		} else if (KEY_SHOW_NAME.equals(preference.getKey())) {
			// A checkbox preference hands over a Boolean.
			widget.setShowPlayerName((Boolean) newValue);
		}
		// The widget is redrawn before it is saved, so the change shows even if saving is slow.
		application.notifyAppWidgetChanged(widget.getAppWidgetId());

		// The provider saves every widget it has, this one with its new settings.
		Intent intent = new Intent(this, widget.getAppWidgetProvider());
		intent.setAction(StandardWidgetProvider.ACTION_SAVE);
		sendBroadcast(intent);
		// Returning true accepts the change, so the preference shows the new value.
		return true;
	}

	/**
	 * The step the volume buttons and keys change the volume by, stored under this screen's
	 * volume preference.
	 */
	public static final class VolumeSettings {
		public static final int DEFAULT_VOLUME_STEPS = 2;

		public static int getVolumeSteps(Context context) {
			String steps = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VOLUME, null);
			// Falls back to 2 when nothing is stored. A stored string that is not a number throws
			// NumberFormatException.
			return steps != null ? Integer.valueOf(steps) : DEFAULT_VOLUME_STEPS;
		}

		public static void setVolumeSteps(Context context, int steps) {
			// Stored as a string, the type the list preference reads and writes.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VOLUME, String.valueOf(steps)).commit();
		}
	}
}
