/*
 * Maps identifiers to objects. Adding an identifier twice throws IllegalArgumentException before
 * the map is touched, so the first instance stays. An unknown identifier reads as null.
 */
package webview

/** Keeps the instances the other side of the channel knows, each under its own identifier. */
class InstanceManager {
    private val instances = HashMap<Long, Any>()

    fun addInstance(identifier: Long, instance: Any) {
        require(identifier !in instances) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
    }

    fun getInstance(identifier: Long): Any? = instances[identifier]
}
