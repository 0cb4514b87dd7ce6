/*
 * Supplies drawable ids for the SONOS theme: its own background with the white control icons that
 * ICSTheme also uses. The layout id passes through unchanged to the base theme.
 */
package se.zalravia.sonos.widget.standard.themes;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.widget.standard.WidgetTheme;
import se.zalravia.sonos.widget.standard.WidgetThemeFactory;

public class SonosTheme extends WidgetTheme {

    public SonosTheme(int layoutId) {
        super(layoutId, WidgetThemeFactory.Themes.SONOS);
    }

    @Override
    public int getBackgroundResource() {
        return R.drawable.widget_bg_sonos;
    }

    /**
     * getPauseResource returns the play drawable, while getPlayResource returns the pause
     * drawable, matching the other themes.
     */
    @Override
    public int getPauseResource() {
        return R.drawable.ic_white_btn_play;
    }

    @Override
    public int getPlayResource() {
        return R.drawable.ic_white_btn_pause;
    }

    @Override
    public int getVolumeUpResource() {
        return R.drawable.ic_white_btn_volume_up;
    }

    @Override
    public int getVolumeDownResource() {
        return R.drawable.ic_white_btn_volume_down;
    }

    @Override
    public int getNextResource() {
        return R.drawable.ic_white_btn_next;
    }

    @Override
    public int getPreviousResource() {
        return R.drawable.ic_white_btn_previous;
    }

    @Override
    public int getSettingsResource() {
        return R.drawable.ic_white_btn_settings;
    }

}
