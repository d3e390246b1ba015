package app.menu;

import android.view.Menu;

/** The menu side of a sub menu. */
public interface SubMenuBase extends Menu {
}
