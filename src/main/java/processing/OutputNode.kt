/*
 * Applies a rotation and a target rotation to one output.
 */
package processing

fun interface OutputNode {
    fun setRotation(rotationDegrees: Int, targetRotation: Int)
}
