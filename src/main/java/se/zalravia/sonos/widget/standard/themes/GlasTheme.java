/*
 * Supplies drawable ids for the GLAS theme: the translucent background also used by DroidTheme and
 * the blue icons also used by DefaultTheme. The layout id passes through unchanged to the base
 * theme.
 */
package se.zalravia.sonos.widget.standard.themes;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.widget.standard.WidgetTheme;
import se.zalravia.sonos.widget.standard.WidgetThemeFactory;

public class GlasTheme extends WidgetTheme {

    public GlasTheme(int layoutId) {
        super(layoutId, WidgetThemeFactory.Themes.GLAS);
    }

    @Override
    public int getBackgroundResource() {
        return R.drawable.widget_bg_translucent;
    }

    /**
     * getPauseResource returns the play drawable, while getPlayResource returns the pause
     * drawable, matching the other themes.
     */
    @Override
    public int getPauseResource() {
        return R.drawable.ic_blue_btn_play;
    }

    @Override
    public int getPlayResource() {
        return R.drawable.ic_blue_btn_pause;
    }

    @Override
    public int getVolumeUpResource() {
        return R.drawable.ic_blue_btn_volume_up;
    }

    @Override
    public int getVolumeDownResource() {
        return R.drawable.ic_blue_btn_volume_down;
    }

    @Override
    public int getNextResource() {
        return R.drawable.ic_blue_btn_next;
    }

    @Override
    public int getPreviousResource() {
        return R.drawable.ic_blue_btn_previous;
    }

    @Override
    public int getSettingsResource() {
        return R.drawable.ic_blue_btn_settings;
    }

}
