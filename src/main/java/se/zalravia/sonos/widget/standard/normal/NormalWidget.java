/*
 * Plain standard widget that adds nothing to the base view. It only fixes its default theme and
 * names its provider class.
 */
package se.zalravia.sonos.widget.standard.normal;

import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.StandardWidget;
import se.zalravia.sonos.widget.standard.WidgetTheme;
import se.zalravia.sonos.widget.standard.WidgetThemeFactory;

public class NormalWidget extends StandardWidget {
    public NormalWidget(int appWidgetId, ZonePlayer zp) {
        // The default theme is looked up from the factory, keyed by this class rather than the
        // album widget.
        super(appWidgetId, zp, WidgetThemeFactory.getWidgetTheme(NormalWidget.class, WidgetThemeFactory.Themes.DEFAULT));
    }

    public NormalWidget(int appWidgetId, ZonePlayer zp, WidgetTheme theme) {
        super(appWidgetId, zp, theme);
    }

    @Override
    protected Class<NormalAppWidgetProvider> getAppWidgetProvider() {
        return NormalAppWidgetProvider.class;
    }
}
