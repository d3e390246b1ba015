/*
 * Extends the common response with a nested splash and version block placed in reqLt, separate
 * from the inherited rstLt. Fields are plain strings except splash_ver, and the accessors copy
 * values in and out with no checks.
 */
package app.model;

public class SplashResponse extends ApiResponse {
    public SplashInfo reqLt;

    public static class SplashInfo {
        public String app_content;
        public String app_content_force;
        public String app_min_ver;
        public String app_ver;
        public String close_content;
        public String close_gb;
        public String splash_path;
        public String splash_use_yn;
        /**
         * An int, so it reads 0 until set, whereas the same-named field in the version block is a
         * nullable string.
         */
        public int splash_ver;

        public String getApp_content() {
            return this.app_content;
        }

        public String getApp_content_force() {
            return this.app_content_force;
        }

        public String getApp_min_ver() {
            return this.app_min_ver;
        }

        public String getApp_ver() {
            return this.app_ver;
        }

        public String getClose_content() {
            return this.close_content;
        }

        public String getClose_gb() {
            return this.close_gb;
        }

        public String getSplash_path() {
            return this.splash_path;
        }

        /**
         * Returned as stored text; callers compare it themselves, and null means no value was set.
         */
        public String getSplash_use_yn() {
            return this.splash_use_yn;
        }

        public int getSplash_ver() {
            return this.splash_ver;
        }

        public void setApp_content(String str) {
            this.app_content = str;
        }

        public void setApp_content_force(String str) {
            this.app_content_force = str;
        }

        public void setApp_min_ver(String str) {
            this.app_min_ver = str;
        }

        public void setApp_ver(String str) {
            this.app_ver = str;
        }

        public void setClose_content(String str) {
            this.close_content = str;
        }

        public void setClose_gb(String str) {
            this.close_gb = str;
        }

        public void setSplash_path(String str) {
            this.splash_path = str;
        }

        public void setSplash_use_yn(String str) {
            this.splash_use_yn = str;
        }

        /**
         * Takes an int, so callers holding a text version must parse it first.
         */
        public void setSplash_ver(int i) {
            this.splash_ver = i;
        }
    }

    /**
     * Returns the nested block, or null if it was never assigned.
     */
    public SplashInfo getReqLt() {
        return this.reqLt;
    }
}
