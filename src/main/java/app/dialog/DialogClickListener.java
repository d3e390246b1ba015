/*
 * Callback for dialog button clicks. which is one of these constants, and the result tells
 * SafeDialogBuilder whether to dismiss.
 */
package app.dialog;

public interface DialogClickListener {
    int OK                  = 0;
    int NOK               = 1;
    int ACTION            = 2;
    int BANNER_ACTION     = 3;
    /**
     * @param which : OK or NOK
     * @param value : value
     * @return whether the dialog should be dismissed
     */
    boolean onClick(int which, String value);
}
