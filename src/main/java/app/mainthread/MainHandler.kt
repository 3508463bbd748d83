package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    // Null when the handler for the main looper could not be created
    private val MAIN_HANDLER: HandlerWrapper? =
        kotlin.runCatching {
            HandlerWrapper(Looper.getMainLooper().createHandler())
        }.getOrNull()

    /** Creates an asynchronous handler for this looper, or a plain one where that is not available. */
    @JvmStatic
    fun Looper.createHandler(): Handler {
        // Handler.createAsync exists from API 28 and is called by reflection. Any exception it
        // throws surfaces here, and the runCatching that builds MAIN_HANDLER turns that into null.
        if (Build.VERSION.SDK_INT >= 28) {
            val handler = Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, this)
            return handler as Handler
        }
        val constructor: Constructor<Handler> =
            try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                return Handler(this)
            }
        // Below API 28, this uses the three-argument constructor with true as the last argument.
        // If that constructor is not found, a plain Handler for this looper is returned instead.
        return constructor.newInstance(this, null, true)
    }
}
