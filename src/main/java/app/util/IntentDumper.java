package app.util;

import android.content.Intent;
import android.os.Bundle;

import app.util2.DebugLog;

import java.util.Iterator;

/** Debug the content of Intents. */
public final class IntentDumper {

  /**
   * Passes each extra to DebugLog.e as [key=value] between start and end lines; an Intent without
   * extras produces no calls.
   */
  public static void dumpIntentExtras(String tag, Intent i) {
    Bundle bundle = i.getExtras();

    if (bundle != null) {
      Iterator<String> iterator = bundle.keySet().iterator();
      DebugLog.e(tag, "Dumping Intent start");
      while (iterator.hasNext()) {
        String key = iterator.next();
        DebugLog.e(tag, "[" + key + "=" + bundle.get(key) + "]");
      }
      DebugLog.e(tag, "Dumping Intent end");
    }
  }
}
