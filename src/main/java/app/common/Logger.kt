/*
 * A singleton logger that, once enabled, prefixes each message with the class, method and line of
 * the code that called it. It finds that caller by walking the current thread's stack. setEnabled
 * switches it on or off for the whole app. debug, info and error all pass through logWithCaller,
 * which locates the caller and then uses printLog to map the level to an android.util.Log call.
 */
package app.common

import android.util.Log

private const val TAG_PREFIX = "_SSOCommon_"

object Logger {
    private var enabled: Boolean = false

    enum class LogLevel {
        ERROR,
        WARN,
        INFO,
        VERBOSE,
        DEBUG
    }

    @JvmStatic
    fun setEnabled(v:Boolean){
        this.enabled = v
    }

    @JvmStatic
    fun getTagPrefix():String{
        return TAG_PREFIX
    }

    /**
     * Returns the object itself, so Java callers can write Logger.getInstance().
     */
    @JvmStatic
    val instance: Logger
        get() = this

    /**
     * JvmName makes the Java getter tag() instead of getTag(). tag and tagPrefix yield the same
     * constant.
     */
    val tag: String
        @JvmName("tag") get() = TAG_PREFIX

    val tagPrefix: String
        @JvmName("tagPrefix") get() = TAG_PREFIX

    // Cached name of this class, used to find the caller in the stack trace
    private var className: String? = null
    /**
     * Computed lazily on first use and compared against each frame's class name.
     */
    private fun getLoggerName(): String {
        if (className == null) {
            className = Logger::class.java.name
        }
        return className ?: Logger::class.java.name
    }

    private fun printLog(level: LogLevel, tag: String, message: String) {
        // Each level picks an android.util.Log call; WARN and INFO both go to Log.i.
        when (level)
        {
            LogLevel.ERROR -> Log.e(tag, message)
            LogLevel.WARN -> Log.i(tag, message)
            LogLevel.INFO -> Log.i(tag, message)
            LogLevel.VERBOSE -> Log.v(tag, message)
            LogLevel.DEBUG -> Log.d(tag, message)
        }
    }

    fun debug(tag: String, message: String?) {
        logWithCaller(LogLevel.DEBUG, tag, message)
    }

    fun info(tag: String, message: String?) {
        logWithCaller(LogLevel.INFO, tag, message)
    }

    private fun logWithCaller(level: LogLevel, tag: String, message: String?) {
        if (message == null) {
            return
        }
        // Logging is off until setEnabled(true); a null message is dropped even when enabled.
        if(!enabled) return
        // printLog receives this prefix rather than message, so the message text is printed only
        // when a caller header was built.
        var prefix : String = ""
        try {
            // Get the stack trace of the current thread
            val stackTrace = Thread.currentThread().stackTrace

            // Find the caller's stack trace element
            var callerIndex = 0
            var markFound = 0
            // markFound goes to 1 at the first Logger frame, which skips earlier frames such as
            // Thread.getStackTrace. The caller is the first frame after that which is not Logger,
            // so the info/error and logWithCaller frames are skipped. If no such frame exists,
            // callerIndex stays 0.
            for (i in stackTrace.indices) {
                // For the frames [Thread.getStackTrace, Logger.logWithCaller, Logger.info,
                // Caller.run], index 1 sets markFound to 1. Index 2 is still Logger, so index 3
                // becomes callerIndex.
                if (markFound == 0) {
                    val ste = stackTrace[i]
                    if (ste.className == getLoggerName()) markFound++
                } else if (markFound == 1) {
                    val ste = stackTrace[i]
                    if (ste.className != getLoggerName()) // the first one after mark
                    {
                        callerIndex = i
                        break
                    }
                }
            }

            // Get the caller's class name and line number
            val length = if ((stackTrace.size - callerIndex <= 0)) stackTrace.size - callerIndex else 1
            var headerString = ""
            val start = callerIndex
            for (i in start ..< start + length) {
                if (i == start) headerString =
                    stackTrace[i].className + "::" + stackTrace[i].methodName + "(" + stackTrace[i].lineNumber + ")"
                else headerString += " << " + stackTrace[i].className + "::" + stackTrace[i].methodName + "(" + stackTrace[i].lineNumber + ")"
            }

            // Log the message with the caller's information
            if (headerString.isNotEmpty()) {
                // For example, the message hello from that frame is printed as
                // "[app.x.Caller::run(42)] hello".
                prefix = "[${headerString}] ${message}"
            }
        }
        catch (e:Exception)
        {
            // error ignored
        }
        // An exception while reading the stack is ignored, and the line is still printed with
        // whatever prefix was built.
        printLog(level,tag,prefix)
    }


     fun error(tag: String, message: String?) {
        logWithCaller(LogLevel.ERROR, tag, message)
    }
}
