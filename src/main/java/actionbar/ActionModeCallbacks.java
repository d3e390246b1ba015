package actionbar;

/**
 * Callbacks for the start and finish of a support action mode.
 *
 *
 */
public interface ActionModeCallbacks {

	public void onSupportActionModeStarted(android.view.ActionMode action_mode_compat);

	public void onSupportActionModeFinished(android.view.ActionMode action_mode_compat);

	/**
	 * Unlike the two notification callbacks, this one returns a value for the mode being started.
	 */
	public android.view.ActionMode onWindowStartingSupportActionMode(android.view.ActionMode.Callback callApp_Main);
}
