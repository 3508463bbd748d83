/*
 * Carries a new rotation, in degrees, for outputs to apply.
 */
package camera

class RotationChange(val rotationDegrees: Int)
