package actionbar;

/**
 * Callbacks for the start and finish of a support action mode.
 *
 *
 */
public interface ActionModeCallbacks {

	public void onSupportActionModeStarted(g.b_2 action_mode_compat);

	public void onSupportActionModeFinished(g.b_2 action_mode_compat);

	/**
	 * Unlike the two notification callbacks, this one returns a value for the mode being started.
	 */
	public g.b_2 onWindowStartingSupportActionMode(g.b_2.a_2 callApp_Main);
}
