// Stand-in for the Flutter embedding's StandardMessageCodec, which no registry here serves.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Unlike Flutter's codec, this stub handles only null, booleans, Int, Long, String, ByteArray and
 * List, and throws on any other value, such as a Double or a Map.
 */
open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? = ByteBuffer.wrap(ByteArrayOutputStream().also { writeValue(it, message) }.toByteArray())

    /**
     * Flutter also rejects bytes left over after the value; this stub does not check for them.
     */
    override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { readValue(it.order(ByteOrder.LITTLE_ENDIAN)) }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(0)
            true -> stream.write(1)
            false -> stream.write(2)
            is Int -> { stream.write(3); writeBytes(stream, value.toLong(), 4) }
            is Long -> { stream.write(4); writeBytes(stream, value, 8) }
            is String -> { stream.write(7); writeBlob(stream, value.toByteArray()) }
            is ByteArray -> { stream.write(8); writeBlob(stream, value) }
            is List<*> -> { stream.write(12); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun writeBytes(stream: ByteArrayOutputStream, value: Long, count: Int) {
        for (i in 0 until count) stream.write((value shr (8 * i)).toInt())
    }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        when {
            size < 254 -> stream.write(size)
            size <= 0xffff -> { stream.write(254); writeBytes(stream, size.toLong(), 2) }
            else -> { stream.write(255); writeBytes(stream, size.toLong(), 4) }
        }
    }

    private fun writeBlob(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeSize(stream, bytes.size)
        stream.write(bytes)
    }

    protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        7 -> String(readBlob(buffer))
        8 -> readBlob(buffer)
        12 -> List(readSize(buffer)) { readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted, type $type")
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val size = buffer.get().toInt() and 0xff) {
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> size
    }

    private fun readBlob(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }
}
