/*
 * Joins the support menu and platform submenu interfaces, redeclaring setGroupDividerEnabled.
 */
package app.menu;

import android.view.SubMenu;

import androidx.core.internal.view.SupportMenu;

public interface ExtendedSubMenu extends SupportMenu, SubMenu {
    @Override
    void setGroupDividerEnabled(boolean groupDividerEnabled);
}
