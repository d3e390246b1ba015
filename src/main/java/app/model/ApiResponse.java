/*
 * Holds two strings, an untyped Object and a nested pair of cont and title strings as public
 * fields, each readable through a plain getter; the subclasses build their nested reqLt blocks on
 * top of it.
 */
package app.model;

public class ApiResponse {
    public String rstCd;
    public ResponseData rstCt;
    /**
     * Typed as Object and given a getter but no setter, so it can only be assigned through the
     * public field itself.
     */
    public Object rstLt;
    public String rstMg;

    public String getRstCd() {
        return this.rstCd;
    }

    public ResponseData getRstCt() {
        return this.rstCt;
    }

    public Object getRstLt() {
        return this.rstLt;
    }

    public String getRstMg() {
        return this.rstMg;
    }

    public void setRstCd(String str) {
        this.rstCd = str;
    }

    public void setRstCt(ResponseData responseData) {
        this.rstCt = responseData;
    }

    public void setRstMg(String str) {
        this.rstMg = str;
    }

    /**
     * Stores cont and title exactly as given, with no checks or conversion, and null is kept as
     * null.
     */
    public static class ResponseData {
        public String cont;
        public String title;

        public String getCont() {
            return this.cont;
        }

        public String getTitle() {
            return this.title;
        }

        public void setCont(String str) {
            this.cont = str;
        }

        public void setTitle(String str) {
            this.title = str;
        }
    }
}
