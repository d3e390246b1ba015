/*
 * Keeps a JSON record of the SDK restore identifiers and token in the Google Play services Block
 * Store, either merging it into the JSON already stored there or removing it. mergeSdkData and
 * removeTidSdkData both read the current bytes asynchronously. Their success listeners decide what
 * the new JSON text should be and pass it to storeBlock, which overwrites the whole stored value.
 * Exceptions while rebuilding or storing the text go to reportStoreError, which adds device
 * details and the text involved to a COMMON_ERROR_BLOCK_PUT report.
 */
package tid.weldano.ssolib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.json.JSONTokener;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.OnSuccessListener;

import tid.sktelecom.ssolib.ErrorCode;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.DeviceUtil;
import tid.sktelecom.ssolib.common.SsoLog;

/**
 * Stores and removes the SDK restore data in the BlockStore.
 */
class BlockStoreHandler {
    /**
     * Data structure to store in the BlockStore
     */
    static class BlockStoreData {
        /**
         * Data structure stored under the tidSDKData key
         */
        static class TidSDKData {
            /**
             * Gson uses these field names as the JSON keys, so renaming a field changes the stored
             * format.
             */
            private String sdk_restore_device_id;
            private String sdk_restore_unified_device_id;
            private String sdk_restore_token;

            /**
             * Null until collectDeviceInfo runs; Gson leaves out null fields by default, so they
             * appear in JSON only after that call.
             */
            private String versionRelease;
            private String versionSDK;
            private String manufacturer;
            private String model;
            private String buildNumber;
            private String storeVersion;
            private String serviceVersion;

            /**
             * Holds raw text that could not be parsed, set by reportStoreError.
             */
            private String errorString;

            public TidSDKData(String sdk_restore_device_id, String sdk_restore_unified_device_id, String sdk_restore_token) {
                this.sdk_restore_device_id = sdk_restore_device_id;
                this.sdk_restore_unified_device_id = sdk_restore_unified_device_id;
                this.sdk_restore_token = sdk_restore_token;
            }

            /**
             * Fill device information to relay
             */
            public void collectDeviceInfo(Context context) {
                versionRelease  = Build.VERSION.RELEASE;
                versionSDK      = Build.VERSION.SDK_INT + "";
                manufacturer    = Build.MANUFACTURER;
                model           = Build.MODEL;
                buildNumber     = Build.DISPLAY;

                // Both package lookups share one try, so a missing Play Store package leaves
                // serviceVersion null as well as storeVersion.
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo("com.android.vending", 0);
                    storeVersion = info.versionName;
                    info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                    serviceVersion = info.versionName;
                } catch (PackageManager.NameNotFoundException ignored) { }
            }

            public void setErrorString(String errorString) {
                this.errorString = errorString;
            }

            public String getSdkRestoreDeviceId() {
                return sdk_restore_device_id;
            }

            public String getSdkRestoreUnifiedDeviceId() {
                return sdk_restore_unified_device_id;
            }

            public String getSdkRestoreToken() {
                return sdk_restore_token;
            }

            public String toJson() {
                return new Gson().toJson(this);
            }

            @Override
            public String toString() {
                // Lists only the three restore values, leaving out device details and errorString.
                return new StringBuffer()
                        .append("sdk_restore_device_id:").append(sdk_restore_device_id + ",")
                        .append("sdk_restore_unified_device_id:").append(sdk_restore_unified_device_id + ",")
                        .append("sdk_restore_token:").append(sdk_restore_token)
                        .toString();
            }
        }

        /**
         * Wrapped so that toJson yields an object whose single tidSDKData key holds these values
         * as a nested object.
         */
        public BlockStoreData(String sdk_restore_device_id, String sdk_restore_unified_device_id,  String sdk_restore_token) {
            tidSDKData = new TidSDKData(sdk_restore_device_id, sdk_restore_unified_device_id, sdk_restore_token);
        }

        public String toJson() {
            return new Gson().toJson(this);
        }

        private TidSDKData tidSDKData;
    }

    /**
     * Quick brace test before parsing; str must be non-null. Text such as "{x}" passes this test,
     * then fails in JSONTokener and ends in the caller's catch.
     */
    private static boolean isJsonObjectString(String str) {
        return str.trim().startsWith("{") && str.trim().endsWith("}");
    }

    public static void mergeSdkData(Context context, String unifiedDeviceId, String tokenKey) {
        String token = SSOInterface.getDBHandler(context).getValue(tokenKey);
        String deviceId = DeviceUtil.resolveDeviceId(context, false);

        // Do not create/merge blockStore if token, device id or unified device id is empty
        if ( TextUtils.isEmpty(token) || TextUtils.isEmpty(deviceId)
        ||   TextUtils.isEmpty(unifiedDeviceId))
            return;

        BlockStoreData blockStoreData = new BlockStoreData(deviceId, unifiedDeviceId, token);

        Blockstore.getClient(context).retrieveBytes().addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Decoded as UTF-8 to match storeBlock's encoding; an empty result takes the
                // fresh-write branch.
                String jsonString = new String(bytes, Charset.forName("UTF8"));

                try {
                    if ( TextUtils.isEmpty(jsonString))
                        storeBlock(context, blockStoreData.toJson());  // There is no jsonString. make a new one
                    else {
                        // Text that is not wrapped in braces, that parses to something other than
                        // a JSONObject, or that has no tidSDKData entry is overwritten by a fresh
                        // record, and its old content is discarded.
                        if (isJsonObjectString(jsonString)) {
                            Object jsonObject = new JSONTokener(jsonString).nextValue();
                            if (jsonObject instanceof JSONObject) {
                                // optString returns an empty string when the key is missing, so
                                // the check below tells an existing tidSDKData entry apart from an
                                // absent one.
                                String tidSdkData = (((JSONObject) jsonObject).optString("tidSDKData"));

                                // Keeps every other top-level key of the stored object. put stores
                                // the Gson output as a string value, whereas the fresh-write
                                // branches store tidSDKData as a nested object.
                                if (!"".equals(tidSdkData)) {
                                    ((JSONObject) jsonObject).remove("tidSDKData");
                                    ((JSONObject) jsonObject).put("tidSDKData", blockStoreData.tidSDKData.toJson());

                                    storeBlock(context, ((JSONObject) jsonObject).toString());
                                } else
                                    storeBlock(context, blockStoreData.toJson());  // There is no tidSDKData. insert one.
                            } else
                                storeBlock(context, blockStoreData.toJson());
                        } else
                            storeBlock(context, blockStoreData.toJson());
                    }
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                    // The text read from Block Store is passed along, so the report carries the
                    // content that failed to merge.
                    reportStoreError(context, new SsoError.Reporter(ErrorCode.COMMON_ERROR_BLOCK_PUT), e, jsonString);
                }
            }
        });
    }

    /**
     * Replaces the entire Block Store value with the UTF-8 bytes of jsonString, so an empty string
     * stores zero bytes. Exceptions thrown while building or submitting the request are reported
     * together with the text being stored.
     */
    static void storeBlock(Context context, String jsonString) {
        try {
            Blockstore.getClient(context)
                    .storeBytes(new StoreBytesData.Builder()
                            .setBytes(jsonString.getBytes(Charset.forName("UTF8")))
                            .build())
                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer integer) {
                            SsoLog.debug("BlockStore stored: " + integer + " bytes");
                        }
                    });
        } catch (Exception e) {
            reportStoreError(context, new SsoError.Reporter(ErrorCode.COMMON_ERROR_BLOCK_PUT), e, jsonString);
        }
    }

    /**
     * Drops the tidSDKData key and writes back the rest of a stored JSON object. When the key is
     * absent or the content is not a JSON object, the whole value is replaced with an empty
     * string. Nothing is written when the stored data is already empty.
     */
    public static void removeTidSdkData(Context context) {
        Blockstore.getClient(context).retrieveBytes().addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                String jsonString = new String(bytes, Charset.forName("UTF8"));

                if (TextUtils.isEmpty(jsonString))
                    return;

                try {
                    if (isJsonObjectString(jsonString)) {
                        Object jsonObject = new JSONTokener(jsonString).nextValue();
                        if (jsonObject instanceof JSONObject) {
                            String tidSdkData = (((JSONObject) jsonObject).optString("tidSDKData"));
                            if (!"".equals(tidSdkData)) {
                                ((JSONObject) jsonObject).remove("tidSDKData");
                                storeBlock(context, ((JSONObject) jsonObject).toString());
                            } else
                                storeBlock(context, "");
                        } else
                            storeBlock(context, "");
                    } else
                        storeBlock(context, "");
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                    reportStoreError(context, new SsoError.Reporter(ErrorCode.COMMON_ERROR_BLOCK_PUT), e, jsonString);
                }
            }
        });
    }

    /**
     * Builds the report payload by reading jsonString as a TidSDKData. Gson ignores keys it does
     * not recognise, so the restore fields may all come back null.
     */
    static void reportStoreError(Context context, SsoError.Reporter reporter, Throwable reason, String jsonString) {
        BlockStoreData.TidSDKData tidSDKData;

        if (TextUtils.isEmpty(jsonString)) {
            tidSDKData = new BlockStoreData.TidSDKData(null, null, null);
        } else {
            try {
                // Gson can return null, for example for the text null, which the check below
                // guards; a parse failure instead keeps the raw text in errorString.
                tidSDKData = new Gson().fromJson(jsonString, BlockStoreData.TidSDKData.class);
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
                tidSDKData = new BlockStoreData.TidSDKData(null, null, null);
                tidSDKData.setErrorString(jsonString);
            }
        }

        if (tidSDKData != null) {
            // Device details are added here, just before the payload goes to the reporter.
            tidSDKData.collectDeviceInfo(context);
            reporter.report(context, reason, tidSDKData.toJson());
        }
    }
}
