/*
 * Receives the current capture stage to bind, which may be null.
 */
package binding

import camera.CaptureStage

fun interface BindingTarget {
    fun bind(stage: CaptureStage?)
}
