/*
 * Told the exception a failed task ended with.
 */
package tasks

fun interface FailureListener {
    fun onError(exception: Exception)
}
