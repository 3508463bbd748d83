/*
 * Told when a task has completed.
 */
package tasks

fun interface CompleteListener {
    fun onComplete(task: Task)
}
