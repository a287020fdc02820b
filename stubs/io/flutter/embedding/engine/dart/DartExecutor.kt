// Stand-in for the Flutter embedding's DartExecutor, the engine's messenger, which no registry here serves.
// A channel with no handler, or whose handler throws, gets an empty (null) reply, as in the engine.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /**
     * Hands the message to a handler registered here on this side, whereas the engine's
     * DartExecutor delivers sent messages to Dart.
     */
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val reply = BinaryMessenger.BinaryReply { callback?.reply(it) }
        try {
            handlers.getValue(channel).onMessage(message, reply)
        } catch (exception: Exception) {
            reply.reply(null)
        }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}
