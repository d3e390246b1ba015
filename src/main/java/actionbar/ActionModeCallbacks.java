package actionbar;

/**
 * Callbacks for the start and finish of a support action mode.
 *
 *
 */
public interface ActionModeCallbacks {

	public void onSupportActionModeStarted(android.view.ActionMode mode);

	public void onSupportActionModeFinished(android.view.ActionMode mode);

	/**
	 * Unlike the two notification callbacks, this one returns a value for the mode being started.
	 */
	public android.view.ActionMode onWindowStartingSupportActionMode(android.view.ActionMode.Callback callback);
}
