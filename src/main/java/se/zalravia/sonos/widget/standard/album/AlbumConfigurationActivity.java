/*
 * Configures the album widget through the shared standard configuration activity and names
 * AlbumAppWidgetProvider as the provider to update.
 */
package se.zalravia.sonos.widget.standard.album;

import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.StandarConfigurationActivity;

public class AlbumConfigurationActivity extends StandarConfigurationActivity<AlbumWidget> {

    /**
     * Uses the two-argument constructor, so a new widget starts with the default theme.
     */
    @Override
    public AlbumWidget getNewWidget(int appWidgetId, ZonePlayer zonePlayer) {
        return new AlbumWidget(appWidgetId, zonePlayer);
    }

    @Override
    public Class<AlbumAppWidgetProvider> getAppWidgetProvider() {
        return AlbumAppWidgetProvider.class;
    }
}
