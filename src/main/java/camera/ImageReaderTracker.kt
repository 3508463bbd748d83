/*
 * Holds a lock and an image count; the test shows the count is already raised when the subclass
 * handler runs.
 */
package camera

import androidx.camera.core.impl.ImageReaderProxy

/** Counts the images its reader has made available, under lock. */
abstract class ImageReaderTracker {
    val lock = Any()
    var availableImageCount = 0

    abstract fun handleImageAvailable(reader: ImageReaderProxy)
}
