/*
 * Owns a queue that keeps at most capacity images open.
 */
package session

class ZslControl(capacity: Int) {
    val imageQueue = ImageRingBuffer(capacity)
}
