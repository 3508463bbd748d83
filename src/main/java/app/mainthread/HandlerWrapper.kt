/*
 * Holds a Handler so it can be passed around as one value.
 */
package app.mainthread

import android.os.Handler

class HandlerWrapper(val handler: Handler)
