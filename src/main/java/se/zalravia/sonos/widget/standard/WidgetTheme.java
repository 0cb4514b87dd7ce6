/*
 * Pairs the Theme icons with a fixed layout resource and the Themes constant whose name
 * StandardWidget saves, so the provider can rebuild this theme on load.
 */
package se.zalravia.sonos.widget.standard;

public abstract class WidgetTheme implements Theme{
	
	private final int layoutResource;
	private final WidgetThemeFactory.Themes theme;

	protected WidgetTheme(int layoutResource, WidgetThemeFactory.Themes theme) {
		this.layoutResource = layoutResource;
		this.theme = theme;		
	}
	
	public final int getLayoutResource(){
		return layoutResource;
	}


	public final WidgetThemeFactory.Themes getTheme(){
		return this.theme;
	}

}
