/*
 * Ties the plain widget type into the generic standard widget provider. It names the configuration
 * activity and widget class, and builds a NormalWidget with the theme the base provider passes in.
 * No album art is involved.
 */
package se.zalravia.sonos.widget.standard.normal;

import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.StandardWidgetProvider;
import se.zalravia.sonos.widget.standard.WidgetTheme;

public class NormalAppWidgetProvider extends StandardWidgetProvider<NormalWidget>{

    @Override
    public NormalWidget getNewWidget(int appWidgetId, ZonePlayer zp, WidgetTheme theme) {
        return new NormalWidget(appWidgetId, zp, theme);
    }

    @Override
    public Class<NormalConfigurationActivity> getConfigurationActivity() {
        return NormalConfigurationActivity.class;
    }

    @Override
    public Class<NormalWidget> getWidgetClass() {
        return NormalWidget.class;
    }
}
