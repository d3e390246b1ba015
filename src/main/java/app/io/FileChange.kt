/*
 * Builds "old -> new: detail" text, omitting the new file or detail when null.
 */
package app.io

import java.io.File

fun describeFileChange(oldFile: File, newFile: File?, detail: String?) = buildString {
    append(oldFile.toString())
    newFile?.let {
        append(" -> $it")
    }
    detail?.let {
        append(": $it")
    }
}
