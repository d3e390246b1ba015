/*
 * Builds error reports, stores them as JSON rows through ErrorLogManager, and uploads the stored
 * rows in batches through LoggerTransferTask. sendErrorList inserts a row on an IO coroutine and
 * then calls sendLogSilently. That starts one sender job for the whole process, which selects a
 * batch and passes it to sendErrorLogs. When the batch is deleted, the delete callback clears the
 * job and starts the next round, so the loop runs until selectErrorLog returns nothing. The shared
 * job handle and statDomain live in the companion object, and ErrorListBuilder assembles the
 * ErrorList objects that feed this path.
 */
package app.events

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.WebView
import app.callback.DeleteLogsListener
import app.callback.DeleteResultCallback
import app.common.CommonUtils
import app.common.Logger
import app.errorlog.ErrorLogManager
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.DeviceInfo
import com.skt.tid.common.data.Error
import com.skt.tid.common.data.ErrorList
import com.skt.tid.common.data.Optional
import com.skt.tid.common.data.SdkInfo
import com.skt.tid.common.data.VersionInfo
import com.skt.tid.common.network.LoggerTransferTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each instance owns its repository and transfer task, but the sender job and statDomain are
 * shared by every instance through the companion object.
 */
class TidAppEvents(private val context: Context, private val host: String) {
    enum class StatDomain(val url: String) {
        DEV("https://statlog-dev.example"),
        STG("https://statlog-stg.example"),
        PROD("https://statlog.example")
    }

    /**
     * Inserts, batch selects and deletes all go through this one repository.
     */
    private val errorLogRepo = ErrorLogManager(context)
    /**
     * Created on the first upload and reused for later batches.
     */
    private var transferTask: LoggerTransferTask? = null

    companion object {
        /**
         * Read and written only while holding the companion object's lock, in cancelSenderJob and
         * sendLogSilently.
         */
        private var senderJob: Job? = null
        /**
         * Each instance's init overwrites this value, so the most recently constructed instance
         * decides the domain for all of them.
         */
        var statDomain = StatDomain.PROD

        @JvmStatic
        fun setLogEnable(isEnabled: Boolean) {
            Logger.setEnabled(isEnabled)
        }
    }

    init {
        // Plain substring checks, and "dev." is tested first, so a host containing both "dev." and
        // "stg." maps to DEV. For example, "api-qa.example" contains "qa." and maps to STG; any
        // other host maps to PROD.
        statDomain = if (host.contains("dev.")) {
            StatDomain.DEV
        } else if (host.contains("stg.") || host.contains("qa.")) {
            StatDomain.STG
        } else {
            StatDomain.PROD
        }

        Logger.debug(Logger.getTagPrefix(), "statDomain:${statDomain.url}")
    }

    /**
     * Uses the same lock as sendLogSilently, so clearing the handle cannot interleave with the
     * running check and let two loops start.
     */
    private fun cancelSenderJob() = synchronized(TidAppEvents) {
        senderJob?.let { it.cancel() }
        senderJob = null
    }

    /**
     * If serialization returns null, the batch is not sent and neither callback below runs.
     */
    private fun sendErrorLogs(data: ConvertData) {
        val uploadLogs = CommonUtils.toJson(data) ?: return
        // The handle is cleared before retrying, because otherwise sendLogSilently would see the
        // old job and refuse to start. Result code 1 continues with the next batch; any other code
        // stops until something calls sendLogSilently again.
        val listener: DeleteResultCallback = object : DeleteResultCallback {
            override fun onResult(resultCode: Int) {
                cancelSenderJob()
                if (resultCode == 1) {
                    Logger.debug(Logger.getTagPrefix(), "selected logs have been deleted. Retry send remain logs.")
                    sendLogSilently()
                } else {
                    Logger.debug(Logger.getTagPrefix(), "send fail")
                }
            }
        }
        // The transfer task decides which delete to request, and both routes report through the
        // same listener.
        val callback = object : DeleteLogsListener {
            override fun deleteByIds() {
                // For ids ["3","7"] this builds the selection "3,7"; an id that is not numeric
                // makes toInt throw.
                val mapped: List<Int> = data.id.map { it.toInt() }
                val idSelection = mapped.joinToString(",")
                errorLogRepo.deleteErrorLogsByList(idSelection, listener)
            }

            override fun deleteAll() {
                errorLogRepo.deleteErrorLogsByList("", listener)
            }
        }

        if (transferTask == null) {
            transferTask = LoggerTransferTask(context)
        }
        transferTask?.let {
            it.sendErrorLog(uploadLogs, callback)
        }
    }

    /**
     * A row is uploaded only when the insert returns a positive index. The try covers
     * serialization and launching, not exceptions thrown inside the coroutine.
     */
    fun sendErrorList(errorList: ErrorList?) {
        errorList ?: return
        try {
            val logData = CommonUtils.toJson(errorList) ?: return
            CoroutineScope(Dispatchers.IO).launch {
                var idx = errorLogRepo.insertErrorLog(logData)
                if (idx > 0) {
                    sendLogSilently()
                }
            }
        } catch (e: Exception) {
            Logger.error(Logger.getTagPrefix(), e.message)
        }
    }

    fun sendLogSilently(): Unit = synchronized(TidAppEvents) {
        try {
            // A second caller returns here while a loop is active; rows it inserted are picked up
            // by a later batch of that loop.
            if (senderJob != null) {
                Logger.debug(Logger.getTagPrefix(), "senderLogJob is Running")
                return
            }
            // The job handle is shared by every instance and checked and set under one lock, so only
            // one send loop runs in the process; it is cleared when the queue is empty or a batch
            // result arrives.
            // Stored before it starts, so a quick finish cannot leave a finished job behind.
            senderJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
                // A null result or an empty id list ends the loop and frees the handle for the
                // next call.
                val data = errorLogRepo.selectErrorLog()
                if (data == null || data.id.isNullOrEmpty()) {
                    Logger.debug(Logger.getTagPrefix(), "No logs to send.")
                    cancelSenderJob()
                    return@launch
                }

                Logger.debug(Logger.getTagPrefix(), "Total number of logs : ${data.id.size}")
                // The job body ends after the hand-off, but the handle stays set until the delete
                // listener fires, so new sends are held off until then.
                sendErrorLogs(data)
            }
            // The job is started only after the assignment above, inside the lock.
            senderJob?.start()
        } catch (e: Exception) {
            Logger.error(Logger.getTagPrefix(), e.message)
        }
    }

    /**
     * Stores the report without starting an upload; the row goes out with the next batch that
     * sendLogSilently sends.
     */
    fun tempInsert(errorList: ErrorList?) {
        try {
            val logData = CommonUtils.toJson(errorList) ?: return
            CoroutineScope(Dispatchers.IO).launch {
                var idx = errorLogRepo.insertErrorLog(logData)
            }

        } catch (e: Exception) {
            Logger.error(Logger.getTagPrefix(), e.message)
        }
    }

    /**
     * code and subCode are fixed at construction. build dereferences clientId and clientName with
     * !!, so clientInfo must have supplied valid values for both first.
     */
    class ErrorListBuilder(val context: Context, val code: String, private val subCode: String) {
        /**
         * The number of stack frames that build keeps in the error summary.
         */
        private val stackDepth = 5
        var sdkVersion = ""
        var deviceId = ""
        var clientId: String? = null
        var clientName: String? = null
        /**
         * Starts as false; clientInfo replaces it only with a non-null value.
         */
        var isChnlLogin: Boolean? = false
        var isRealName: Boolean? = false
        var browserPkgName = ""
        var inAppBrowserVer = ""

        var throwable: Throwable? = null
        var loginId: String? = null
        var requestURI: String? = null
        var fidoDeviceId: String? = null
        var accessTokens: String? = null
        var requestData: String? = null

        // Rejects null, blank and the literal text "null"
        fun valid(input: String?): Boolean {
            // The comparison ignores case, so "NULL" is rejected too, and trimming rejects strings
            // of only whitespace.
            if (input == null || input.equals("null", true) || input.trim().isEmpty()) {
                return false
            }
            return true
        }

        fun sdkVersion(sdkVersion: String): ErrorListBuilder {
            this.sdkVersion = sdkVersion
            return this
        }

        /**
         * An id or name that fails valid leaves the earlier value in place, which stays null if
         * nothing was set before.
         */
        fun clientInfo(id: String?, name: String?, chnlLogin: Boolean?, realName: Boolean?): ErrorListBuilder {
            if (valid(id)) {
                clientId = id
            }
            if (valid(name)) {
                clientName = name
            }
            if (chnlLogin != null) {
                this.isChnlLogin = chnlLogin
            }
            if (realName != null) {
                this.isRealName = realName
            }
            return this
        }

        fun deviceId(deviceId: String): ErrorListBuilder {
            this.deviceId = deviceId
            return this
        }

        fun loginId(_loginId: String?): ErrorListBuilder {
            if (valid(_loginId)) {
                loginId = _loginId
            }
            return this
        }

        fun accessTokens(_accessTokens: String?): ErrorListBuilder {
            if (valid(_accessTokens)) {
                accessTokens = _accessTokens
            }
            return this
        }

        fun requestData(_requestData: String?): ErrorListBuilder {
            if (valid(_requestData)) {
                requestData = _requestData
            }
            return this
        }

        fun fidoDeviceId(_fidoDeviceId: String?): ErrorListBuilder {
            if (valid(_fidoDeviceId)) {
                fidoDeviceId = _fidoDeviceId
            }
            return this
        }

        fun requestURI(_requestURI: String?): ErrorListBuilder {
            if (valid(_requestURI)) {
                requestURI = _requestURI
            }
            return this
        }

        fun throwable(_throwable: Throwable?): ErrorListBuilder {
            if (_throwable != null) {
                throwable = _throwable
            }
            return this
        }

        fun browserPkgName(pkgName: String?): ErrorListBuilder {
            // A null or invalid package name is stored as the marker "N".
            browserPkgName = if (valid(pkgName)) {
                pkgName ?: ""
            } else {
                "N"
            }

            // "N" means no in-app browser was given, so the system WebView version is reported
            inAppBrowserVer = if (browserPkgName == "N") {
                // On API 26 and later the version comes from the current WebView provider package;
                // below that it is read from the fixed package name through CommonUtils.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WebView.getCurrentWebViewPackage()?.versionName ?: ""
                } else {
                    CommonUtils.getAppVersionName(context, "com.google.android.webview")
                }
            } else {
                // Otherwise the version is read from the named browser package.
                CommonUtils.getAppVersionName(context, browserPkgName)
            }
            return this
        }

        /**
         * Reads the connection type and device state at call time, so two builds from one builder
         * can differ.
         */
        fun build(): ErrorList {
            val error = Error(code, subCode)
            val versionInfo = VersionInfo(CommonUtils.getAppVersionName(context, context.packageName), sdkVersion)
            val sdkInfo: SdkInfo = SdkInfo(clientId!!, clientName!!, isChnlLogin!!, isRealName!!)
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // VPN is checked first, so a VPN running over Wi-Fi reports "vpn". With no active
            // network the result is null.
            val connType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                    when {
                        hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                        else -> "else"
                    }
                }
            } else {
                // Below API 23, a network that is present but not connected reports "".
                cm.getActiveNetworkInfo()?.run {
                    if (!this.isConnected) ""
                    else when (this.type) {
                        ConnectivityManager.TYPE_MOBILE -> "cellular"
                        ConnectivityManager.TYPE_WIFI -> "wifi"
                        ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                        ConnectivityManager.TYPE_VPN -> "vpn"
                        else -> "else"
                    }
                }
            }
            // A null connection type, meaning no active network, is stored as "".
            val deviceInfo: DeviceInfo = DeviceInfo(deviceId, connType ?: "")
            val optional: Optional = Optional()

            throwable?.let {
                // Keeps the first five frames, the stackDepth value, of the captured throwable.
                optional.errorContent = CommonUtils.getStackTraceSummary(throwable!!, stackDepth)
            }
            loginId?.let { optional.loginId = loginId }
            requestURI?.let { optional.requestURI = requestURI }
            fidoDeviceId?.let { optional.fidoDeviceId = fidoDeviceId }
            accessTokens?.let { optional.accessTokenInfo = accessTokens }
            requestData?.let { optional.requestData = requestData }

            // Stays "" unless browserPkgName was called; after that call it holds either the
            // package name or "N".
            optional.browserPkgName = browserPkgName
            optional.inAppBrowserVer = inAppBrowserVer

            return ErrorList(error, versionInfo, sdkInfo, deviceInfo, optional)
        }
    }
}
