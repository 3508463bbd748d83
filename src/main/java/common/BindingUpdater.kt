/*
 * Binds a target to whatever stage StageHolder.shared holds now, possibly null.
 */
package common

import binding.BindingTarget
import state.StageHolder

object BindingUpdater {
    fun update(target: BindingTarget) {
        target.bind(StageHolder.shared.stage)
    }
}
