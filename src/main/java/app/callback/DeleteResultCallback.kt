/*
 * A single callback that carries an integer result code from a delete.
 */
package app.callback

/** Result of a delete in ErrorLogManager: 1 rows deleted (go on), -1 nothing deleted or stop, 0 error. */
interface DeleteResultCallback {
    fun onResult(resultCode: Int)
}
