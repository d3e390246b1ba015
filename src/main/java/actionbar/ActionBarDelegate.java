package actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * interface which defines methods to be implemented for anyone requires to modify Action Bar
 *
 *
 */
public interface ActionBarDelegate {

	public void setActionBarDescription(int resId);

	/**
	 * Implementations receive both a drawable and a resource id for the up indicator.
	 */
	public void setActionBarUpIndicator(Drawable upDrawable, int res);

	public boolean isNavigationVisible();

	public Drawable getThemeUpIndicator();

	public Context getActionBarThemedContext();
}
