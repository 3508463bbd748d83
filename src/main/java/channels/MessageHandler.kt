/*
 * Handles one channel message and answers it through the given reply.
 */
package channels

import common.MessageReply

fun interface MessageHandler {
    fun handleMessage(message: Any?, reply: MessageReply)
}
