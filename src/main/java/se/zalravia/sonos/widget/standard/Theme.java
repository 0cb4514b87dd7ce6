/*
 * Resource ids for the widget background and for each button icon that StandardWidget draws.
 */
package se.zalravia.sonos.widget.standard;

public interface Theme {

	public int getVolumeUpResource();

	public int getNextResource();

	public int getPauseResource();

	public int getBackgroundResource();

	public int getPlayResource();

	public int getPreviousResource();

	public int getSettingsResource();

	public int getVolumeDownResource();

}
