package app.menu;

import android.view.SubMenu;

public interface ExtendedSubMenu extends SubMenuBase, SubMenu {
    /**
     * Redeclared so this combined interface states the Menu divider switch itself.
     */
    @Override
    void setGroupDividerEnabled(boolean groupDividerEnabled);
}
