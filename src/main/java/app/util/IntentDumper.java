package app.util;

import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.util.g_2;

import java.util.Iterator;

/** Debug the content of Intents. */
public final class IntentDumper {

  /**
   * Passes each extra to g_2.e as [key=value] between start and end lines; an Intent without
   * extras produces no calls.
   */
  public static void dumpIntentExtras(String tag, Intent i) {
    Bundle bundle = i.getExtras();

    if (bundle != null) {
      Iterator<String> iterator = bundle.keySet().iterator();
      g_2.e(tag, "Dumping Intent start");
      while (iterator.hasNext()) {
        String key = iterator.next();
        g_2.e(tag, "[" + key + "=" + bundle.get(key) + "]");
      }
      g_2.e(tag, "Dumping Intent end");
    }
  }
}
