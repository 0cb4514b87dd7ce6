/*
 * Ties the album widget type into the generic standard widget provider by naming its configuration
 * activity and widget class. It also builds an AlbumWidget with whichever theme the base provider
 * passes in.
 */
package se.zalravia.sonos.widget.standard.album;

import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.StandardWidgetProvider;
import se.zalravia.sonos.widget.standard.WidgetTheme;

public class AlbumAppWidgetProvider extends StandardWidgetProvider<AlbumWidget> {
    @Override
    public Class<AlbumConfigurationActivity> getConfigurationActivity() {
        return AlbumConfigurationActivity.class;
    }

    @Override
    public Class<AlbumWidget> getWidgetClass() {
        return AlbumWidget.class;
    }

    @Override
    public AlbumWidget getNewWidget(int appWidgetId, ZonePlayer zonePlayer, WidgetTheme theme) {
        return new AlbumWidget(appWidgetId, zonePlayer, theme);
    }

}
