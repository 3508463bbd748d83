/*
 * Sends one reply value back over the channel.
 */
package common

fun interface MessageReply {
    fun reply(reply: Any?)
}
