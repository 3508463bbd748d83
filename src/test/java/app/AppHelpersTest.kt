/*
 * Checks two helpers under Robolectric. SharedInstance must hand back one ContextService, built on
 * the application context, whichever context asks. MainHandler's createHandler must give a handler
 * whose messages are asynchronous and run on its looper.
 */
package app

import android.app.Activity
import android.os.Looper
import android.os.Message
import app.instance.SharedInstance
import app.mainthread.MainHandler
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {
    @Test
    fun sharedInstanceIsOneHelperOnTheApplicationContext() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val helper = SharedInstance.getInstance(activity)
        assertSame(activity.applicationContext, helper.context)
        // A different context gets the very same object, so the first call's instance is reused.
        assertSame(helper, SharedInstance.getInstance(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun createdHandlerIsAsynchronousAndRunsOnItsLooper() {
        val looper = Looper.getMainLooper()
        // createHandler is an extension declared inside MainHandler, so it is called within
        // with(MainHandler).
        val handler = with(MainHandler) { looper.createHandler() }
        var ranOn: Looper? = null
        // The callback records the looper it actually runs on.
        val message = Message.obtain(handler) { ranOn = Looper.myLooper() }
        handler.sendMessage(message)
        assertTrue(message.isAsynchronous)
        // Nothing runs until the paused main looper is idled.
        shadowOf(looper).idle()
        assertSame(looper, ranOn)
    }
}
