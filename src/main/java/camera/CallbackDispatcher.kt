/*
 * Routes many unrelated callback interfaces through one class: each instance holds a numeric kind
 * and a target object, and every callback casts target to the type that kind needs and acts on it.
 * The caller must pair kind and target to match, or the first cast throws ClassCastException.
 * Image-reader events, future and task completions, completer attachment, channel messages and
 * replies, and method calls all arrive here. Some paths share state outside the instance: kind 1
 * raises a counter under the tracker's lock, and transform writes into the shared StageHolder
 * object.
 */
package camera

import common.BindingUpdater
import common.ErrorWrapper
import common.ExecutorProvider
import common.LogSettings
import common.Logger
import common.MessageReply
import common.ResultWrapper
import common.Results
import androidx.camera.core.impl.ImageReaderProxy

import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebStorage

import binding.BindingTarget
import capture.RepeatingRequestStartWaiter
import channels.MessageHandler
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import channels.ReplyListener
import completion.ErrorReporter
import completion.ReplyCompleter
import completion.ResultCompleter
import compat.ServiceStarter
import concurrent.Completer
import concurrent.CompleterAttacher
import functions.Transform
import futures.AsyncTransform
import futures.FutureChains
import input.KeyEventCallback
import methods.MethodCallResult
import pending.PendingFuture
import processing.OutputConfig
import processing.OutputNode
import processing.SettableSurface
import processing.SurfaceOutput
import resources.ManagedResource
import session.SessionConfigUpdater
import session.ZslControl
import state.StageHolder
import tasks.CompleteListener
import tasks.FailureListener
import tasks.SuccessListener
import tasks.Task
import views.ViewMatcher
import webview.ChannelError
import webview.ProxyApi
import webview.ProxyInstance
import webview.SslErrorType
import webview.StringProxyApi
import webview.StringProxyInstance
import webview.StrongReferenceRemoval

import com.example.auto_namecard.CallMonitorService
import com.example.auto_namecard.MainActivity

import org.json.JSONException
import org.json.JSONObject

// kind selects which of the callback behaviours below this instance performs on target
class CallbackDispatcher(val kind: Int, val target: Any) :
    ImageReaderProxy.OnImageAvailableListener,
    SuccessListener,
    CompleteListener,
    FailureListener,
    CompleterAttacher,
    Transform,
    AsyncTransform,
    ReplyListener,
    MethodCallHandler,
    MessageHandler,
    ViewMatcher {
    /**
     * Kind 1 counts the image on the tracker, kind 2 acquires the latest image only to close it,
     * and every other kind feeds the ZSL image queue, so any unlisted kind needs a ZslControl
     * target.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) {
        when (kind) {
            1 -> {
                val tracker = target as ImageReaderTracker
                // The count is raised under tracker.lock before handleImageAvailable runs, so the
                // handler already sees this image counted.
                synchronized(tracker.lock) {
                    tracker.availableImageCount++
                }
                tracker.handleImageAvailable(reader)
            }

            2 -> {
                try {
                    // Acquiring can throw IllegalStateException, which the catch below absorbs, so
                    // this callback never throws for that case.
                    val image: AutoCloseable? = reader.acquireLatestImage()
                    if (image == null) {
                        CaptureFailure("Failed to acquire latest image", null).also {
                            LogSettings.load()
                        }
                    } else {
                        LogSettings.load()
                        Logger.debug("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                        image.close()
                    }
                } catch (exception: IllegalStateException) {
                    CaptureFailure("Failed to acquire latest image", exception).also {
                        LogSettings.load()
                    }
                }
            }

            else -> {
                val zslControl = target as ZslControl
                try {
                    // A null image means nothing new was ready; only non-null images are queued,
                    // and after enqueue the queue holds the image, since nothing here closes it.
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        zslControl.imageQueue.enqueue(image)
                    }
                } catch (e: IllegalStateException) {
                    // A failed acquire is only logged; no image is queued and the callback returns
                    // normally.
                    Logger.error(
                        "ZslControlImpl",
                        "Failed to acquire latest image IllegalStateException = ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * The input is ignored; the result is always the stage's completionFuture, whatever the kind,
     * so target must be a CaptureStage.
     */
    override fun apply(input: Any?): PendingFuture {
        return (target as CaptureStage).completionFuture
    }

    /**
     * Kind 4 completes a ReplyCompleter and any other kind a ResultCompleter, each with the result
     * passed through unchanged.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            4 -> {
                val completer = target as ReplyCompleter
                completer.complete(result)
            }

            else -> {
                val completer = target as ResultCompleter
                completer.complete(result)
            }
        }
    }

    /**
     * The message is a positional argument list. Each branch calls reply.reply once, with either a
     * success wrapper or an error wrapper, but only exceptions raised inside the try become error
     * replies, because the argument casts run before it.
     */
    override fun handleMessage(message: Any?, reply: MessageReply) {
        when (kind) {
            19 -> {
                val instance: ProxyApi = target as ProxyApi
                val args = message as List<*>
                // Index 0 is the identifier under which a new proxy instance is registered in the
                // instance manager.
                val identifier = args[0] as Long
                val wrapped: List<Any?> =
                    try {
                        instance.registrar.instanceManager.addInstance(identifier, ProxyInstance(instance))
                        ResultWrapper.wrap(null)
                    } catch (exception: Throwable) {
                        ErrorWrapper.wrap(exception)
                    }

                reply.reply(wrapped)
            }

            20 -> {
                val instance: StringProxyApi = target as StringProxyApi
                val args = message as List<*>
                val identifierArg = args[0] as Long
                // Kind 20 also reads a string value at index 1, which is stored in the new
                // StringProxyInstance.
                val valueArg = args[1] as String
                val wrapped: List<Any?> =
                    try {
                        instance.registrar.instanceManager.addInstance(identifierArg, StringProxyInstance(valueArg, instance))
                        ResultWrapper.wrap(null)
                    } catch (exception: Throwable) {
                        ErrorWrapper.wrap(exception)
                    }
                reply.reply(wrapped)
            }

            21 -> {
                val instance: ProxyApi = target as ProxyApi
                val args = message as List<*>
                val errorArg = args[0] as SslError
                val keyArg = args[1] as SslErrorType
                val wrapped: List<Any?> =
                    try {
                        // SslErrorType values are mapped to SslError constants. UNKNOWN throws,
                        // which becomes an error reply.
                        val key: Int =
                            when (keyArg) {
                                SslErrorType.DATE_INVALID -> SslError.SSL_DATE_INVALID
                                SslErrorType.EXPIRED -> SslError.SSL_EXPIRED
                                SslErrorType.ID_MISMATCH -> SslError.SSL_IDMISMATCH
                                SslErrorType.INVALID -> SslError.SSL_INVALID
                                SslErrorType.NOT_YET_VALID -> SslError.SSL_NOTYETVALID
                                SslErrorType.UNTRUSTED -> SslError.SSL_UNTRUSTED
                                SslErrorType.UNKNOWN -> {
                                    throw IllegalArgumentException("$keyArg doesn't represent a native value.")
                                }
                            }

                        // The reply value is true when the SslError reports the mapped error
                        // constant, for example SslErrorType.EXPIRED is checked as
                        // SslError.SSL_EXPIRED.
                        val returnValue: Boolean = errorArg.hasError(key)
                        ResultWrapper.wrap(returnValue)
                    } catch (exception: Throwable) {
                        ErrorWrapper.wrap(exception)
                    }
                reply.reply(wrapped)
            }

            else -> {
                // The remaining kinds register the process-wide WebStorage instance, so a message
                // of [7L] maps identifier 7 to that shared object.
                val instance: ProxyApi = target as ProxyApi
                val identifier = (message as List<*>).get(0) as Long
                val wrapped: List<Any?> =
                    try {
                        instance.registrar.instanceManager.addInstance(identifier, WebStorage.getInstance())
                        ResultWrapper.wrap(null)
                    } catch (exception: Throwable) {
                        ErrorWrapper.wrap(exception)
                    }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Returns true on the first class whose isInstance accepts the view; an empty array gives
     * false. With a target of [TextView::class.java], a Button matches because Button extends
     * TextView.
     */
    override fun matchesAny(view: View): Boolean {
        for (i in (target as Array<Class<*>>).indices) {
            if (target[i].isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Kind 3 closes a ManagedResource and any other kind a CameraResource; the close happens on
     * completion whatever the task's outcome, since the task is not inspected.
     */
    override fun onComplete(task: Task) {
        when (kind) {
            3 -> {
                val resource = target as ManagedResource
                resource.close()
            }

            else -> {
                val resource = target as CameraResource
                resource.close()
            }
        }
    }

    fun updateRotation(value: RotationChange) {
        for ((key: OutputConfig, mediaOutput: OutputNode) in (target as Map<OutputConfig, OutputNode>).entries) {
            // The output's rotation is the new rotation minus the config's own. With 90 and 270
            // this gives -180, which the wrap below turns into 180.
            var rotation = value.rotationDegrees - key.rotationDegrees
            if (key.mirrored) {
                // Mirrored outputs turn the other way, so for 90 and 0 the value -90 wraps to 270.
                rotation = -rotation
            }
            // Kotlin's % keeps the dividend's sign, so adding 360 and taking % 360 again keeps the
            // result in 0 to 359 for any input.
            mediaOutput.setRotation(
                (rotation % 360 + 360) % 360,
                -1
            )
        }
    }

    /**
     * Each branch hands the completer to its target and returns a descriptive label string rather
     * than a computed value.
     */
    override fun attachCompleter(completer: Completer): Any? {
        when (kind) {
            10 -> {
                val surface = target as SettableSurface
                surface.completer = completer
                return "SettableFuture hashCode: ${surface.hashCode()}"
            }

            11 -> {
                val surfaceOutput = target as SurfaceOutput
                surfaceOutput.closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }

            24 -> {
                val updater = target as SessionConfigUpdater
                // Completion is handed off to a kind-19 runnable on updater.executor. This method
                // returns before that runnable runs.
                val runnable: Runnable = DispatchRunnable(19, updater, completer)
                // The runnable may run later on the updater's executor, so callers cannot assume
                // the session config is updated when this returns.
                updater.executor.execute(runnable)
                return "updateSessionConfigAsync"
            }

            8 -> {
                val future = target as PendingFuture
                val executor = ExecutorProvider.get()
                // The target future's outcome is forwarded into the completer on the provided
                // executor; the returned label names that future.
                FutureChains.propagate(false, future, completer, executor)
                return "nonCancellationPropagating[$future]"
            }

            else -> {
                // Every kind not listed above expects a RepeatingRequestStartWaiter target, which
                // keeps the completer to finish later.
                val waiter = target as RepeatingRequestStartWaiter
                waiter.completer = completer
                return "WaitForRepeatingRequestStart[$waiter]"
            }
        }
    }

    /**
     * Kind 15 reports whether a key event was handled; every other kind checks the reply to a
     * strong-reference removal.
     */
    override fun onReceiveResult(result: Any?) {
        when (kind) {
            15 -> {
                // A null result, or JSON without a boolean "handled" field, leaves this false,
                // since JSONObject.getBoolean throws JSONException when the field is absent.
                var isEventHandled = false
                if (result != null) {
                    try {
                        val json: JSONObject = result as JSONObject
                        isEventHandled = json.getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e(
                            "KeyEventChannel",
                            "Unable to unpack JSON message: $e"
                        )
                    }
                }
                // Here target is another dispatcher, whose own target is the key event callback;
                // it is told the outcome even when unpacking failed.
                val callback = (target as CallbackDispatcher).target as KeyEventCallback
                callback.onKeyEventHandled(isEventHandled)
            }

            else -> {
                val instance: StrongReferenceRemoval = target as StrongReferenceRemoval
                val identifier: Long = instance.identifier
                var wrapped: ChannelError? = null
                // A list with more than one element is treated as an error of code, message and
                // stacktrace; an empty or one-element list counts as success and logs nothing.
                if (result is List<*>) {
                    val errorList: List<*> = result
                    if (errorList.size > 1) {
                        val code: String = errorList[0] as String
                        val message: String = errorList[1] as String
                        val stacktrace: String? = errorList[2] as String?
                        wrapped = ChannelError(code, message, stacktrace)
                        Results.failure(wrapped)
                        Log.e(
                            "PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else {
                    // A result that is not a list at all means the channel gave no usable reply,
                    // so a channel-error is built and logged.
                    wrapped = ChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                        ""
                    )
                    Results.failure(wrapped)
                    Log.e(
                        "PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier"
                    )
                }
            }
        }
    }

    override fun onError(exception: Exception) {
        val reporter = target as ErrorReporter
        // Exceptions with no localized message fall back to toString, so the reporter always
        // receives a non-null string.
        val message = exception.localizedMessage ?: exception.toString()
        reporter.report(message)
    }

    /**
     * Dispatches on the method name, with target used as the MainActivity; unknown names answer
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "startService" ->
                try {
                    val i = Intent(target as MainActivity, CallMonitorService::class.java)
                    // From API 26 the service is started through the foreground path; older
                    // versions use a plain startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ServiceStarter.startForegroundService(target, i)
                    } else {
                        target.startService(i)
                    }
                    (result as MethodCallResult).success(true)
                } catch (e: Exception) {
                    // Any exception while starting is logged and returned as a SERVICE_ERROR with
                    // the exception's message.
                    Log.e("MainActivity", "Error starting service: ${e.message}", e)
                    (result as MethodCallResult).error("SERVICE_ERROR", e.message, null)
                }

            "isServiceRunning" -> (result as MethodCallResult).success(CallMonitorService.isRunning)
            "stopService" ->
                try {
                    (target as MainActivity).stopService(
                        Intent(
                            target,
                            CallMonitorService::class.java
                        )
                    )
                    (result as MethodCallResult).success(true)
                } catch (e: Exception) {
                    // Stopping mirrors starting: success replies true, and any exception becomes a
                    // SERVICE_ERROR reply.
                    Log.e("MainActivity", "Error stopping service: ${e.message}", e)
                    (result as MethodCallResult).error("SERVICE_ERROR", e.message, null)
                }

            else -> (result as MethodCallResult).notImplemented()
        }
    }

    override fun transform(input: Any?): Any {
        // The returned holder is one shared object, so each call overwrites the stage that earlier
        // callers received.
        val output = StageHolder.shared
        output.stage = input as CaptureStage
        // The binding target is updated after the new stage is stored, so the update runs with the
        // stage from this call already in the holder.
        BindingUpdater.update(
            target as BindingTarget
        )
        return output
    }
}
