/*
 * Tests CallbackDispatcher, which takes a kind number and a target and answers through many
 * callback interfaces. Each test builds it with a kind and a target of the matching type, calls
 * one interface method, and checks the effect on the target or the replies. The tests cover image
 * arrival, attaching completers and chaining futures, task listeners, and rotation. They also
 * cover channel messages that add instances or answer SSL errors, reply handling, the stage
 * transform and view matching. Kind 0 is paired with many target types, and each of them gets its
 * own behaviour.
 */
package camera

import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.WebStorage
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.impl.ImageReaderProxy
import capture.RepeatingRequestStartWaiter
import common.MessageReply
import completion.ErrorReporter
import completion.ReplyCompleter
import completion.ResultCompleter
import concurrent.Completer
import input.KeyEventCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import pending.PendingFuture
import processing.OutputConfig
import processing.OutputNode
import processing.SettableSurface
import processing.SurfaceOutput
import resources.ManagedResource
import session.SessionConfigUpdater
import session.ZslControl
import state.StageHolder
import tasks.Task
import webview.InstanceManager
import webview.ProxyApi
import webview.ProxyApiRegistrar
import webview.ProxyInstance
import webview.SslErrorType
import webview.StringProxyApi
import webview.StringProxyInstance
import webview.StrongReferenceRemoval
import java.util.Date
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CallbackDispatcherTest {
    /**
     * A closable image that only records whether it was closed.
     */
    private class Image : AutoCloseable {
        var closed = false

        override fun close() { closed = true }
    }

    /**
     * Builds a reader whose acquireLatestImage runs acquire, so a test can hand back an image or
     * null, or throw.
     */
    private fun reader(acquire: () -> AutoCloseable?) = object : ImageReaderProxy {
        override fun acquireLatestImage() = acquire()
    }

    /**
     * Every answer sent through reply is appended here, in order.
     */
    private val replies = ArrayList<Any?>()
    private val reply = MessageReply { replies.add(it) }

    @Test
    fun imageAvailableIsCountedDiscardedOrQueued() {
        val seen = ArrayList<Any>()
        // With kind 1, the count is raised before handleImageAvailable runs, so the handler sees 1
        // and then the reader.
        val tracker = object : ImageReaderTracker() {
            override fun handleImageAvailable(reader: ImageReaderProxy) { seen.addAll(listOf(availableImageCount, reader)) }
        }
        val counted = reader { null }
        CallbackDispatcher(1, tracker).onImageAvailable(counted)
        assertEquals(listOf(1, counted), seen)

        // Kind 2 acquires the latest image and closes it at once.
        val stray = Image()
        CallbackDispatcher(2, reply).onImageAvailable(reader { stray })
        assertTrue(stray.closed)
        // A null image, or a reader throwing IllegalStateException, is absorbed without the
        // exception escaping.
        CallbackDispatcher(2, reply).onImageAvailable(reader { null })
        CallbackDispatcher(2, reply).onImageAvailable(reader { throw IllegalStateException("closed") })

        // The images go into ZslControl's two-slot queue. The third arrival closes the first, and
        // the throwing reader changes nothing, so only image 0 ends up closed.
        val queued = List(3) { Image() }
        val zsl = CallbackDispatcher(0, ZslControl(2))
        queued.forEach { image -> zsl.onImageAvailable(reader { image }) }
        zsl.onImageAvailable(reader { throw IllegalStateException("closed") })
        assertEquals(listOf(true, false, false), queued.map { it.closed })
    }

    @Test
    fun futuresAreHandedOnAndCompleted() {
        val stage = CaptureStage(PendingFuture())
        // For a CaptureStage, apply(null) returns that stage's own completion future.
        assertSame(stage.completionFuture, CallbackDispatcher(0, stage).apply(null))

        val completer = Completer(PendingFuture())
        val surface = SettableSurface()
        // Kinds 10 and 11, and the waiter, store the completer on their target and return a label;
        // all three end up holding the same completer.
        assertEquals("SettableFuture hashCode: ${surface.hashCode()}", CallbackDispatcher(10, surface).attachCompleter(completer))
        val output = SurfaceOutput()
        assertEquals("SurfaceOutputImpl close future complete", CallbackDispatcher(11, output).attachCompleter(completer))
        val waiter = RepeatingRequestStartWaiter()
        assertEquals("WaitForRepeatingRequestStart[$waiter]", CallbackDispatcher(0, waiter).attachCompleter(completer))
        assertEquals(listOf(completer, completer, completer), listOf(surface.completer, output.closeCompleter, waiter.completer))

        val steps = ArrayList<String>()
        // The executor only queues, so the test decides when the deferred step runs.
        val updater = object : SessionConfigUpdater {
            val queued = ArrayList<Runnable>()
            override val executor = Executor { queued.add(it) }
            override fun updateSessionConfig() { steps.add("updated, done=${completer.future.isDone}") }
        }
        // Kind 24 does not update at once. It queues one step on the updater's executor, and that
        // step updates the config before completing the future, so done is still false during the
        // update.
        assertEquals("updateSessionConfigAsync", CallbackDispatcher(24, updater).attachCompleter(completer))
        assertTrue(steps.isEmpty())
        updater.queued.single().run()
        assertEquals(listOf("updated, done=false"), steps)
        assertTrue(completer.future.isDone)

        // Kind 8 chains the input future into the completer, and the input's value arrives
        // unchanged.
        val input = PendingFuture()
        val chained = Completer(PendingFuture())
        CallbackDispatcher(8, input).attachCompleter(chained)
        input.complete("frame")
        assertEquals("frame", chained.future.get())
        // A failure is chained too. join wraps it in a CompletionException whose cause is the
        // original error.
        val failing = PendingFuture()
        val failed = Completer(PendingFuture())
        CallbackDispatcher(8, failing).attachCompleter(failed)
        val error = IllegalStateException("lost")
        failing.completeExceptionally(error)
        assertSame(error, runCatching { failed.future.join() }.exceptionOrNull()!!.cause)
        // Cancelling the chained completer leaves the input uncancelled, so kind 8 does not pass
        // cancellation back.
        val kept = PendingFuture()
        val cancelled = Completer(PendingFuture())
        CallbackDispatcher(8, kept).attachCompleter(cancelled)
        cancelled.future.cancel(true)
        assertFalse(kept.isCancelled)
    }

    @Test
    fun taskListenersCompleteCloseAndReport() {
        val done = ArrayList<String>()
        // A success completes a reply completer or a result completer with the value.
        CallbackDispatcher(4, ReplyCompleter { done.add("reply $it") }).onSuccess(1)
        CallbackDispatcher(0, ResultCompleter { done.add("result $it") }).onSuccess(2)
        val task = object : Task {}
        // Task completion closes the managed resource or the camera resource.
        CallbackDispatcher(3, ManagedResource { done.add("managed closed") }).onComplete(task)
        CallbackDispatcher(0, CameraResource { done.add("camera closed") }).onComplete(task)
        // An error reaches the reporter as its message. When the message is null, the exception's
        // text is used instead, such as java.lang.IllegalStateException.
        val reporter = CallbackDispatcher(0, ErrorReporter { done.add(it) })
        reporter.onError(Exception("no camera"))
        reporter.onError(IllegalStateException())
        assertEquals(
            listOf("reply 1", "result 2", "managed closed", "camera closed", "no camera", "java.lang.IllegalStateException"),
            done
        )
    }

    @Test
    fun rotationIsTheChangeLessEachOutputsOwn() {
        // Each output gets the change minus its own rotation, wrapped into 0 to 359. For example,
        // 90 − 270 = −180 becomes 180, and 90 − 0 = 90. Mirroring does not alter the result, and
        // −1 is passed as the target rotation.
        val set = HashMap<OutputConfig, Pair<Int, Int>>()
        val outputs = listOf(OutputConfig(270, false), OutputConfig(270, true), OutputConfig(0, false))
            .associateWith { config -> OutputNode { degrees, target -> set[config] = degrees to target } }
        CallbackDispatcher(0, outputs).updateRotation(RotationChange(90))
        assertEquals(listOf(180 to -1, 180 to -1, 90 to -1), outputs.keys.map { set[it] })
    }

    @Test
    fun webViewMessagesKeepInstancesAndAnswerSslErrors() {
        // Both APIs share one instance manager, so all identifiers live in one map.
        val instances = InstanceManager()
        val api = ProxyApi(ProxyApiRegistrar(instances))
        val stringApi = StringProxyApi(ProxyApiRegistrar(instances))
        // Kind 19 stores a ProxyInstance of the api under the message's identifier.
        CallbackDispatcher(19, api).handleMessage(listOf(1L), reply)
        // Kind 20 stores the string that follows the identifier.
        CallbackDispatcher(20, stringApi).handleMessage(listOf(2L, "allow"), reply)
        // Kind 0, with the same api, stores a WebStorage instance.
        CallbackDispatcher(0, api).handleMessage(listOf(3L), reply)
        // Reusing identifier 3 makes the add throw. The reply is then ErrorWrapper's list, whose
        // first item is the exception's class name.
        CallbackDispatcher(19, api).handleMessage(listOf(3L), reply)
        assertSame(api, (instances.getInstance(1L) as ProxyInstance).api)
        assertEquals("allow", (instances.getInstance(2L) as StringProxyInstance).value)
        assertTrue(instances.getInstance(3L) is WebStorage)
        // Each successful add is answered as [null].
        assertEquals(List(3) { listOf(null) }, replies.take(3))
        assertEquals("IllegalArgumentException", (replies[3] as List<*>)[0])

        val error = SslError(SslError.SSL_EXPIRED, SslCertificate("to", "by", Date(), Date()), "https://example.org")
        replies.clear()
        // Kind 21 is given this expired-certificate error with each type. The test expects [true]
        // for EXPIRED, [false] for UNTRUSTED, and a three-item error reply for UNKNOWN.
        for (type in listOf(SslErrorType.EXPIRED, SslErrorType.UNTRUSTED, SslErrorType.UNKNOWN)) {
            CallbackDispatcher(21, api).handleMessage(listOf(error, type), reply)
        }
        assertEquals(listOf(listOf(true), listOf(false)), replies.take(2))
        assertEquals(3, (replies[2] as List<*>).size)
    }

    @Test
    fun repliesReachTheKeyCallbackOrLogTheFailedRemoval() {
        val handled = ArrayList<Boolean>()
        // Kind 15 wraps a kind-0 dispatcher on the key callback. A reply object with handled set
        // to true gives true, while null or an object without the key gives false.
        val keys = CallbackDispatcher(15, CallbackDispatcher(0, KeyEventCallback { handled.add(it) }))
        listOf(JSONObject().put("handled", true), null, JSONObject("{}")).forEach { keys.onReceiveResult(it) }
        assertEquals(listOf(true, false, false), handled)

        // For a strong-reference removal, an empty list counts as success and logs nothing. An
        // error list or a null reply each log one line on the registrar's tag, ending with the
        // identifier.
        val removal = CallbackDispatcher(0, StrongReferenceRemoval(7L))
        fun logged() = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").size
        removal.onReceiveResult(emptyList<Any>())
        assertEquals(0, logged())
        removal.onReceiveResult(listOf("code", "message", null))
        removal.onReceiveResult(null)
        assertEquals(2, logged())
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar")[0].msg.endsWith("identifier: 7"))
    }

    @Test
    fun transformStoresTheStageAndBindsIt() {
        val stage = CaptureStage(PendingFuture())
        var bound: CaptureStage? = null
        // transform stores the stage in StageHolder.shared, returns that holder and binds the
        // target to the stored stage. The holder is process-wide, so the stage stays set after
        // this test.
        val holder = CallbackDispatcher(0, binding.BindingTarget { bound = it }).transform(stage)
        assertSame(StageHolder.shared, holder)
        assertSame(stage, StageHolder.shared.stage)
        assertSame(stage, bound)
    }

    @Test
    fun matchesAnyOfTheGivenViewClasses() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // matchesAny is true when the view is an instance of any listed class. A TextView is a
        // View but not a Button, and an empty list matches nothing.
        assertTrue(CallbackDispatcher(0, arrayOf<Class<*>>(Button::class.java, View::class.java)).matchesAny(view))
        assertFalse(CallbackDispatcher(0, arrayOf<Class<*>>(Button::class.java)).matchesAny(view))
        assertFalse(CallbackDispatcher(0, arrayOf<Class<*>>()).matchesAny(view))
    }
}
