/*
 * Holds a capture stage; shared is one instance for the whole process.
 */
package state

import camera.CaptureStage

class StageHolder {
    var stage: CaptureStage? = null

    companion object {
        @JvmField
        val shared = StageHolder()
    }
}
