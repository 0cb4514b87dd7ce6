/*
 * Configures the plain widget through the shared standard configuration activity, using
 * NormalAppWidgetProvider.
 */
package se.zalravia.sonos.widget.standard.normal;

import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.StandarConfigurationActivity;

public class NormalConfigurationActivity extends StandarConfigurationActivity<NormalWidget> {

	@Override
	public NormalWidget getNewWidget(int appWidgetId, ZonePlayer zonePlayer) {
		return new NormalWidget(appWidgetId, zonePlayer);
	}

	@Override
	public Class<NormalAppWidgetProvider> getAppWidgetProvider() {
		return NormalAppWidgetProvider.class;
	}
}
