/*
 * A camera resource that is released by a single close call.
 */
package camera

fun interface CameraResource {
    fun close()
}
