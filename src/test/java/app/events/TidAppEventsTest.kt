/*
 * Exercises TidAppEvents' send loop against StatLogServer. Stored error lists are uploaded in
 * batches until the table is empty, and they are kept when an upload fails. Only one loop runs,
 * however many callers ask. The loop's progress is read from its own log lines through ShadowLog,
 * so each test polls with waitFor on counts of "senderLogJob is Running", "send fail" or "No logs
 * to send.". StatLogServer.hold keeps an upload waiting for its answer, so later calls find the
 * loop busy, and stored() counts the rows left through a fresh ErrorLogManager.
 */
package app.events

import android.app.Application
import android.net.ConnectivityManager
import app.errorlog.ErrorLogManager
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.server.StatLogServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TidAppEventsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StatLogServer.install()
        StatLogServer.reset()
        // The send loop's own log lines tell when it has ended.
        TidAppEvents.setLogEnable(true)
    }

    @After
    fun tearDown() {
        StatLogServer.reset()
        TidAppEvents.setLogEnable(false)
    }

    private fun errorList(code: String) =
        TidAppEvents.ErrorListBuilder(app, code, "sub").sdkVersion("1.0").clientInfo("cid", "app", false, false).build()

    /**
     * Row count of the error log table; selectErrorLog yields null when the table is empty, which
     * counts as 0.
     */
    private fun stored(): Int = runBlocking { ErrorLogManager(app).selectErrorLog() }?.id?.size ?: 0

    /**
     * Every error code the server received, across all uploads, in upload order.
     */
    private fun sentCodes() = StatLogServer.UPLOADS.flatMap { upload ->
        upload.data.getAsJsonArray("errorList").map { it.asJsonObject["error"].asJsonObject["errorCode"].asString }
    }

    /**
     * Counts the log lines that end in the text, so a message logged repeatedly is counted each
     * time.
     */
    private fun logged(text: String) = ShadowLog.getLogs().count { it.msg.endsWith(text) }

    private fun waitFor(done: () -> Boolean) {
        // Polls every 20 ms and fails with "timed out" after 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun sendErrorListSendsEveryListBatchAfterBatchAndEmptiesTheTable() {
        val events = TidAppEvents(app, "m.service.example")
        // Until this latch is counted down, the server does not answer the first upload.
        StatLogServer.hold = CountDownLatch(1)
        events.sendErrorList(errorList("E0"))
        waitFor { StatLogServer.UPLOADS.size == 1 }
        // While the first upload waits for its answer, 100 more lists are stored for the next batches.
        for (i in 1..100) events.sendErrorList(errorList("E$i"))
        // Each of the 100 calls finds the loop busy, only stores its list and logs the running
        // line once.
        waitFor { logged("senderLogJob is Running") == 100 }
        StatLogServer.hold!!.countDown()

        // After the release the loop sends the remaining rows and then ends exactly once. E0 went
        // alone, and the second upload carried all 100 others in one batch.
        waitFor { logged("No logs to send.") == 1 }
        assertEquals((0..100).map { "E$it" }.sorted(), sentCodes().sorted())
        assertEquals(100, StatLogServer.UPLOADS[1].data.getAsJsonArray("errorList").size())
        // The host given as m.service.example sends to statlog.example. The stg and dev hosts in
        // the tests below send to statlog-stg.example and statlog-dev.example.
        assertTrue(StatLogServer.UPLOADS.all { it.host == "statlog.example" })
        assertEquals(0, stored())
    }

    @Test
    fun aRefusedUploadKeepsTheRowsAndStopsSending() {
        StatLogServer.refuse = true
        val events = TidAppEvents(app, "m.stg.service.example")
        events.sendErrorList(errorList("E1"))

        // A refused upload ends the loop with one "send fail", and its row stays in the table for
        // a later send.
        waitFor { logged("send fail") == 1 }
        assertEquals(listOf("statlog-stg.example"), StatLogServer.UPLOADS.map { it.host })
        assertEquals(1, stored())
    }

    @Test
    fun withoutNetworkNothingIsSentAndTheRowsStay() {
        // With no active network the loop fails before any upload reaches the server.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val events = TidAppEvents(app, "m.service.example")
        events.sendErrorList(errorList("E1"))

        waitFor { logged("send fail") == 1 }
        assertTrue(StatLogServer.UPLOADS.isEmpty())
        assertEquals(1, stored())
    }

    @Test
    fun tempInsertKeepsTheListUntilSendLogSilently() {
        val events = TidAppEvents(app, "m.dev.service.example")
        // tempInsert only stores the list; nothing is uploaded until sendLogSilently starts the
        // loop.
        events.tempInsert(errorList("E1"))
        waitFor { stored() == 1 }
        assertTrue(StatLogServer.UPLOADS.isEmpty())

        events.sendLogSilently()
        waitFor { logged("No logs to send.") == 1 }
        assertEquals(listOf("E1"), sentCodes())
        assertEquals("statlog-dev.example", StatLogServer.UPLOADS[0].host)
        assertEquals(0, stored())
    }

    @Test
    fun sendsCalledTogetherStartOneSendLoop() {
        val events = TidAppEvents(app, "m.service.example")
        for (round in 1..40) {
            events.tempInsert(errorList("E$round"))
            waitFor { stored() == 1 }
            StatLogServer.hold = CountDownLatch(1)
            val go = CountDownLatch(1)
            // All 16 threads wait on go, so their sendLogSilently calls start as close together as
            // possible.
            val callers = (1..16).map { Thread { go.await(); events.sendLogSilently() }.apply { start() } }
            go.countDown()
            callers.forEach { it.join() }
            // One caller starts the loop; while its upload waits for an answer every other caller finds it running.
            assertEquals(15 * round, logged("senderLogJob is Running"))
            StatLogServer.hold!!.countDown()
            // Each round ends with its own "No logs to send.", so that count equals the round
            // number. The uploads then hold E1 to E40 in order, one per round.
            waitFor { logged("No logs to send.") == round }
        }
        assertEquals((1..40).map { "E$it" }, sentCodes())
    }
}
