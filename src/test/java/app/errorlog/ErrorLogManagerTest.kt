/*
 * Checks ErrorLogManager's round trip of stored error lists and the result codes its delete
 * callback reports. Rows are inserted as JSON built by errorJson and read back through
 * selectErrorLog. They are then removed with deleteAndWait, which turns the asynchronous
 * DeleteResultCallback into a plain return value.
 */
package app.errorlog

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import app.callback.DeleteResultCallback
import app.common.CommonUtils
import com.skt.tid.common.data.DeviceInfo
import com.skt.tid.common.data.Error
import com.skt.tid.common.data.ErrorList
import com.skt.tid.common.data.SdkInfo
import com.skt.tid.common.data.VersionInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorLogManagerTest {

    /**
     * Serialises a complete ErrorList in which only the error code varies; the !! fails the test
     * at once if toJson returns null.
     */
    private fun errorJson(code: String) = CommonUtils.toJson(
        ErrorList(Error(code, "sub"), VersionInfo("1.0", "2.0"), SdkInfo("cid", "app", false, false), DeviceInfo("dev", "WIFI"))
    )!!

    private fun deleteAndWait(manager: ErrorLogManager, ids: String): Int {
        // The callback can arrive on another thread, so the latch holds the test until onResult
        // has stored its code.
        val latch = CountDownLatch(1)
        var result = Int.MIN_VALUE
        manager.deleteErrorLogsByList(ids, object : DeleteResultCallback {
            override fun onResult(resultCode: Int) {
                result = resultCode
                latch.countDown()
            }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun storedListsAreSelectedAsConvertDataAndDeletedByIds() = runBlocking {
        val manager = ErrorLogManager(RuntimeEnvironment.getApplication())
        val first = manager.insertErrorLog(errorJson("E1"))
        val second = manager.insertErrorLog(errorJson("E2"))
        // Row ids come back positive and rising in insert order.
        assertTrue(first > 0 && second > first)

        val data = manager.selectErrorLog()!!
        assertEquals(listOf(first, second), data.id)
        assertEquals(listOf("E1", "E2"), data.errorList.map { it.error.errorCode })

        // The ids go in as one comma-joined string such as "1,2". A successful delete reports 1
        // and leaves selectErrorLog returning null.
        assertEquals(1, deleteAndWait(manager, data.id.joinToString(",")))
        assertNull(manager.selectErrorLog())
        // An empty id string reports -1 without touching the table.
        assertEquals(-1, deleteAndWait(manager, ""))
    }

    @Test
    fun aDeleteThatFailsReportsZeroSoTheSenderStops() {
        val manager = ErrorLogManager(RuntimeEnvironment.getApplication())
        // With the table dropped the delete itself fails, and the callback reports that as 0.
        manager.dropTable()
        assertEquals(0, deleteAndWait(manager, "1,2"))
    }
}
