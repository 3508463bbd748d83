/*
 * Maps one value to another, and either may be null.
 */
package functions

fun interface Transform {
    fun transform(input: Any?): Any?
}
