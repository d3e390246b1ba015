/*
 * Base Activity that logs a warning line naming the concrete subclass at onCreate, onResume,
 * onPause and onDestroy, each after the superclass call. Nothing appears unless DebugLog debugging
 * is enabled.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;
import android.os.Bundle;

public class LifecycleLogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logWarn(this.getClass().getSimpleName(), " --- onCreate ---");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.logWarn(this.getClass().getSimpleName(), " --- onDestroy ---");
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.logWarn(this.getClass().getSimpleName(), " --- onPause ---");
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.logWarn(this.getClass().getSimpleName(), " --- onResume ---");
	}

}
