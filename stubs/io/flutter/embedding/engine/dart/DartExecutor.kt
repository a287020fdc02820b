// Stand-in for the Flutter embedding's DartExecutor, the engine's messenger, which no registry here
// serves. With no handler for a channel, or when the handler throws, it replies null (an empty reply).
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val reply = callback ?: BinaryMessenger.BinaryReply {}
        val handler = handlers[channel] ?: return reply.reply(null)
        try {
            handler.onMessage(message, reply)
        } catch (exception: Exception) {
            reply.reply(null)
        }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}
