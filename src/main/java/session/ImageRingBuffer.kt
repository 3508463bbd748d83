/*
 * For example, with capacity 2 a third image closes and drops the first, and the newest two stay
 * open. With capacity 0, each image is closed as soon as it is enqueued.
 */
package session

/** Keeps the newest images; past its capacity it closes and drops the oldest. */
class ImageRingBuffer(private val capacity: Int) {
    private val images = ArrayDeque<AutoCloseable>()

    fun enqueue(image: AutoCloseable) {
        images.addLast(image)
        if (images.size > capacity) {
            images.removeFirst().close()
        }
    }
}
