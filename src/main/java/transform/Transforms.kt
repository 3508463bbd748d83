package transform

import android.graphics.RectF

object Transforms {
    /** The whole frame in normalized coordinates. */
    @JvmField
    val DEFAULT_RECT = RectF(-1f, -1f, 1f, 1f)
}
