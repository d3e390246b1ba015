package com.skplanet.fido.uaf.tidclient.scenes;

/**
 * Where a provider app sends its results back (INTENT_FIDO_RESULT / INTENT_FIDO_RESULT_FAIL,
 * INTENT_RESULT_TYPE_AUTHORIZE): the app-to-app activity's own handling hands them to RpClient's
 * callbacks.
 */
public class RpExternalReceptionActivity extends BaseAppToAppProcessActivity {
}
