/*
 * Told the result of a successful task, which may be null.
 */
package tasks

fun interface SuccessListener {
    fun onSuccess(result: Any?)
}
