package background

/** Runs its task on a thread of its own, off the thread that hands it over. */
class BackgroundTask(task: Runnable) : Thread(task)
