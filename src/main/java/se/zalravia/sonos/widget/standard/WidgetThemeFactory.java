/*
 * Builds the WidgetTheme for a widget class and a Themes constant, which is how
 * StandardWidgetProvider restores saved widgets. The layout is picked by exact class match:
 * AlbumWidget gets the album layout and NormalWidget the normal one. Any other class, including a
 * subclass of either, throws UnsupportedOperationException before a theme is made. The Themes
 * constant then selects which concrete theme wraps that layout.
 */
package se.zalravia.sonos.widget.standard;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.widget.standard.album.AlbumWidget;
import se.zalravia.sonos.widget.standard.normal.NormalWidget;
import se.zalravia.sonos.widget.standard.themes.DefaultTheme;
import se.zalravia.sonos.widget.standard.themes.DroidTheme;
import se.zalravia.sonos.widget.standard.themes.GlasTheme;
import se.zalravia.sonos.widget.standard.themes.ICSTheme;
import se.zalravia.sonos.widget.standard.themes.SonosTheme;

public final class WidgetThemeFactory {

	public enum Themes {
		DEFAULT, DROID, GLAS, SONOS, ICS
	};

	public static WidgetTheme getWidgetTheme(Class<? extends StandardWidget> clazz, Themes theme) {
		
		int layoutResource;

		if (clazz.equals(AlbumWidget.class)) {
			layoutResource = (R.layout.widget_album);
		} else if (clazz.equals(NormalWidget.class)) {
			layoutResource = R.layout.widget_normal;
		} else {
			throw new UnsupportedOperationException("Widget does not support theme");
		}
		
		WidgetTheme widgetTheme = null;

		// A null theme fails here with a NullPointerException.
		switch (theme) {
		case DEFAULT:
			widgetTheme = new DefaultTheme(layoutResource);
			break;
		case DROID:
			widgetTheme = new DroidTheme(layoutResource);
			break;
		case GLAS:
			widgetTheme = new GlasTheme(layoutResource);
			break;
		case SONOS:
			widgetTheme = new SonosTheme(layoutResource);
			break;
		case ICS:
			widgetTheme = new ICSTheme(layoutResource);
			break;
		default:
			widgetTheme = new DefaultTheme(layoutResource);
			break;

		}

		return widgetTheme;
	}

}
