/*
 * Supplies drawable ids for the DEFAULT theme: the normal background with the blue control icons,
 * the same icon set GlasTheme uses. The layout id passes through unchanged to the base theme.
 */
package se.zalravia.sonos.widget.standard.themes;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.widget.standard.WidgetTheme;
import se.zalravia.sonos.widget.standard.WidgetThemeFactory;

public class DefaultTheme extends WidgetTheme {

    public DefaultTheme(int layoutId) {
        super(layoutId, WidgetThemeFactory.Themes.DEFAULT);
    }

    @Override
    public int getBackgroundResource() {
        return R.drawable.widget_bg_normal;
    }

    /**
     * getPauseResource returns the play drawable, while getPlayResource returns the pause
     * drawable.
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
