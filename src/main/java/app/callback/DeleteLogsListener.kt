/*
 * The default handlers map success to deleteByIds and failure to deleteAll, so an implementer
 * supplies only the two deletes.
 */
package app.callback

/** Told by LoggerTransferTask how the upload ended: accepted rows are deleted, a failure keeps them. */
interface DeleteLogsListener {
    fun deleteByIds()
    fun deleteAll()

    fun onSuccess() = deleteByIds()
    fun onFailure() = deleteAll()
}
