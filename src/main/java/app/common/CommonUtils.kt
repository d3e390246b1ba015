/*
 * Groups stateless helpers in a companion object: stream reading and closing, local IPv4 lookup,
 * timestamp formatting, app version lookup, Gson conversion, a connectivity check and stack trace
 * trimming. Most helpers catch failures and return a fallback such as "", null or "No IP Address"
 * instead of throwing. readStream is the one that throws, for a null stream. It also never closes
 * its stream, so the caller still owns it and can release it with closeQuietly.
 */
package app.common

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import com.google.gson.Gson
import com.skt.tid.common.data.ErrorList
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date

class CommonUtils {
    companion object Helpers{
        @Throws(IOException::class)
        fun readStream(stream: InputStream?): String {
            // A null stream is an error rather than an empty result, so an empty string always
            // means an empty stream.
            if (stream == null) {
                throw IOException("Input stream must not be null")
            }

            // InputStreamReader here uses the platform default charset to decode bytes.
            val reader = BufferedReader(InputStreamReader(stream))
            val buffer = CharArray(1024)
            val builder = StringBuilder()
            var bytesRead: Int

            // read returns the number of chars filled or -1 at end, and only that many are
            // appended, so a short final read adds no stale buffer contents.
            while (reader.read(buffer).also { bytesRead = it } != -1) {
                builder.append(buffer, 0, bytesRead)
            }

            return builder.toString()
        }

        fun closeQuietly(stream: InputStream?) {
            if (stream != null) {
                try {
                    stream.close()
                } catch (ignored: IOException) {
                    // Ignore
                }
            }
        }

        fun getLocalIpAddress(): String{
            try {
                // Returns the first non-loopback IPv4 address in interface enumeration order and
                // skips IPv6 addresses. Any exception while enumerating falls through to the
                // placeholder string.
                for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                    for (inetAddress in networkInterface.inetAddresses) {
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                            return inetAddress.hostAddress
                        }
                    }
                }
            } catch (ex: Exception) {
                // Ignored
            }
            return "No IP Address"
        }

        fun getCurrentTimestamp(): String {
            // A new formatter is built on each call and uses the device's default time zone and
            // locale.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
            val currentTime: String = sdf.format(Date())
            return currentTime
        }

        fun getAppVersionName(context: Context, packageName: String):String{
            return try {
                val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                // Both an unknown package and a null versionName yield "".
                packageInfo.versionName?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        }

        fun toJson(o:Any?): String?
        {
            var result: String? = null
             try {
                 // A new Gson instance is created per call, with default settings.
                 val gson: Gson = Gson()
                result = gson.toJson(o)
            }
            catch (ex:Exception)
            {
                // Serialization failure yields null; the message is only visible if Logger is
                // enabled.
                Logger.info("CommonUtils", ex.message)
            }
            return result
        }
        fun fromJson(jsonString:String): ErrorList?
        {
            var result: ErrorList? = null
            try {
                val gson: Gson = Gson()
                // Malformed JSON or a type mismatch is caught and yields null.
                result = gson.fromJson(jsonString, ErrorList::class.java)
            }
            catch (ex:Exception)
            {
                result = null
                Logger.info("CommonUtils", ex.message)
            }
            return result
        }

        fun isNetworkConnected(context: Context): Boolean{
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var isNetConnected = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 on, any active network with non-null capabilities counts as
                // connected, and no particular capability is tested.
                isNetConnected = connectivityManager.activeNetwork != null && connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) != null
            } else {
                val activeNetwork = connectivityManager.activeNetworkInfo
                // On older APIs a network that is still connecting also counts as connected.
                isNetConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting
            }
            return isNetConnected
        }

        fun getStackTraceSummary(e:Throwable, maxLines:Int):String
        {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            // The printed trace includes any "Caused by" sections, so they can fill the line
            // budget.
            e.printStackTrace(pw)
            val sStackTrace: String = sw.toString() // stack trace as a string
            var linesLeft = maxLines
            val sb: StringBuilder = StringBuilder()
            for (s in sStackTrace.trim().split("\n").toTypedArray<String?>()) {
                // Keeps at most maxLines lines, joined with no separator, so maxLines <= 0 gives "".
                // With maxLines = 2 it returns the exception line plus the first "at" frame.
                if (linesLeft-- <= 0) break
                sb.append(s)
            }
            return sb.toString()
        }
    }

}
