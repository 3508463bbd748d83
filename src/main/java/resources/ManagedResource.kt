/*
 * A resource that is released by a single close call.
 */
package resources

fun interface ManagedResource {
    fun close()
}
