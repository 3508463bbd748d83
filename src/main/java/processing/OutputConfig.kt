/*
 * An output's own rotation in degrees and whether it is mirrored.
 */
package processing

data class OutputConfig(val rotationDegrees: Int, val mirrored: Boolean)
