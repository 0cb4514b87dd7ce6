/*
 * Base widget provider that keeps the application's list of live widgets in step with saved state.
 * Two custom broadcast actions trigger restore and save. Deleting widgets detaches them first and
 * then saves those that remain. Subclasses decide how a widget list is stored and loaded.
 */
package se.zalravia.sonos.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import se.zalravia.sonos.SonosApplication;

public abstract class BaseWidgetProvider<W extends BaseWidget> extends AppWidgetProvider {
	
	public static final String ACTION_RESTORE = "se.zalravia.sonos_ACTION_RESTORE";
	public static final String ACTION_SAVE = "se.zalravia.sonos_ACTION_SAVE";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if (action.equals(ACTION_RESTORE)) {
			restoreWidgetState(context.getApplicationContext());
		} else if (action.equals(ACTION_SAVE)) {
			preOnSaveWidgetState(context.getApplicationContext());
		}
		
		
		// Always passed on, so the standard widget callbacks such as onDeleted still fire after
		// the custom actions.
		super.onReceive(context, intent);
	}
	
	
	private void restoreWidgetState(Context context) {
		List<W> restored = onLoadSavedWidgetState(context);
		// A null list attaches nothing; an empty list is passed through as is.
		if (restored != null) {
			SonosApplication application = (SonosApplication) context.getApplicationContext();
			application.attachWidgets(restored);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SonosApplication application = (SonosApplication) context.getApplicationContext();
		for (int widgetId : appWidgetIds) {
			application.detachWidget(widgetId);
		}
		
		// Saving after detaching means the deleted widgets no longer appear in the stored state.
		preOnSaveWidgetState(context);
		
		
	}
	
	private final void preOnSaveWidgetState(Context context) {
		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		
		// Only ids placed for this concrete provider class are collected, so each subclass saves
		// just its own widgets.
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, this.getClass()));
		
		SonosApplication application = (SonosApplication) context.getApplicationContext();
		
		// The raw cast is unchecked; it holds only if the application returns widgets of this
		// provider's W type.
		List<W> result = (List<W>) (List) application.getWidgets(appWidgetIds);
		
		onSaveWidgetState(context, result);
		
		
	}

	public abstract void onSaveWidgetState(Context context, List<W> widgetList);
	
	public abstract List<W> onLoadSavedWidgetState(Context context);
	
}
