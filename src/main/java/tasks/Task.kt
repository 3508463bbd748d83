/*
 * A marker for an asynchronous task passed to the listeners.
 */
package tasks

interface Task
