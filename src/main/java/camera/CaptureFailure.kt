/*
 * An exception for a failed capture, carrying a message and a cause.
 */
package camera

class CaptureFailure(message: String, cause: Throwable?) : Exception(message, cause)
