package se.zalravia.sonos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the application when the screen goes on or off, so it can stop and restart the events.
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The cast fails unless the application class is SonosApplication. Actions other than
		// screen on and off are ignored.
		SonosApplication application = (SonosApplication) context.getApplicationContext();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			application.onScreenChanged(true);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			application.onScreenChanged(false);
		}
	}
}
