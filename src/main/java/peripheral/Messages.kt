/*
 * Defines the values passed between Dart and this side and the codec that carries them. Each data
 * class becomes a list with toList and comes back with fromList, which reads fields by position,
 * so both ends must keep the same field order. MessagesPigeonCodec writes these types as a type
 * byte from 129 to 133 followed by the list, and leaves every other value to the standard codec.
 */
package peripheral

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

// A list may hold an integer as Int or Long.
private fun asLong(value: Any?): Long = if (value is Int) value.toLong() else value as Long

enum class BluetoothState(val raw: Int) {
    UNKNOWN(0), UNSUPPORTED(1), UNAUTHORIZED(2), OFF(3), TURNING_ON(4), ON(5), TURNING_OFF(6),
}

enum class GattStatus(val raw: Int) {
    SUCCESS(0), READ_NOT_PERMITTED(2), WRITE_NOT_PERMITTED(3), INSUFFICIENT_AUTHENTICATION(5), REQUEST_NOT_SUPPORTED(6),
    INVALID_OFFSET(7), INSUFFICIENT_AUTHORIZATION(8), INVALID_ATTRIBUTE_LENGTH(13), INSUFFICIENT_ENCRYPTION(15), FAILURE(257);

    companion object {
        /**
         * Gives null for a raw value that no entry has, e.g. ofRaw(4) returns null.
         */
        fun ofRaw(raw: Int): GattStatus? = entries.firstOrNull { it.raw == raw }
    }
}

data class ServerConfig(val name: String?, val advertisingSupported: Boolean) {
    companion object {
        fun fromList(list: List<*>) = ServerConfig(list[0] as String?, list[1] as Boolean)
    }

    fun toList(): List<Any?> = listOf(name, advertisingSupported)
}

data class MutableGattServiceArgs(val id: Long, val uuid: String, val characteristics: List<MutableGattCharacteristicArgs>) {
    companion object {
        /**
         * The characteristics arrive already decoded by this codec as type 131; filterIsInstance
         * drops elements of any other type.
         */
        fun fromList(list: List<*>) =
            MutableGattServiceArgs(asLong(list[0]), list[1] as String, (list[2] as List<*>).filterIsInstance<MutableGattCharacteristicArgs>())
    }

    fun toList(): List<Any?> = listOf(id, uuid, characteristics)
}

/** properties and permissions are Android's PROPERTY_* and PERMISSION_* bits. */
data class MutableGattCharacteristicArgs(val handle: Long, val uuid: String, val properties: Long, val permissions: Long) {
    companion object {
        fun fromList(list: List<*>) =
            MutableGattCharacteristicArgs(asLong(list[0]), list[1] as String, asLong(list[2]), asLong(list[3]))
    }

    fun toList(): List<Any?> = listOf(handle, uuid, properties, permissions)
}

data class AdvertiseSettingsArgs(val mode: Long, val connectable: Boolean) {
    companion object {
        fun fromList(list: List<*>) = AdvertiseSettingsArgs(asLong(list[0]), list[1] as Boolean)
    }

    fun toList(): List<Any?> = listOf(mode, connectable)
}

data class AdvertiseDataArgs(val includeDeviceName: Boolean, val serviceUuids: List<String>) {
    companion object {
        fun fromList(list: List<*>) = AdvertiseDataArgs(list[0] as Boolean, (list[1] as List<*>).filterIsInstance<String>())
    }

    fun toList(): List<Any?> = listOf(includeDeviceName, serviceUuids)
}

object MessagesPigeonCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        val code = type.toInt() and 0xff
        // The byte is read as unsigned, so 129, stored as the signed byte -127, still matches; any
        // other code goes to the standard codec.
        if (code !in 129..133) return super.readValueOfType(type, buffer)
        val list = readValue(buffer) as List<*>
        return when (code) {
            129 -> ServerConfig.fromList(list)
            130 -> MutableGattServiceArgs.fromList(list)
            131 -> MutableGattCharacteristicArgs.fromList(list)
            132 -> AdvertiseSettingsArgs.fromList(list)
            else -> AdvertiseDataArgs.fromList(list)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        val (type, list) = when (value) {
            is ServerConfig -> 129 to value.toList()
            is MutableGattServiceArgs -> 130 to value.toList()
            is MutableGattCharacteristicArgs -> 131 to value.toList()
            is AdvertiseSettingsArgs -> 132 to value.toList()
            is AdvertiseDataArgs -> 133 to value.toList()
            else -> return super.writeValue(stream, value)
        }
        stream.write(type)
        // Writing the list through this override lets nested values, such as a service's
        // characteristics, take their own type byte. ServerConfig("P", true) becomes 129, 12, 2,
        // 7, 1, 'P', 1.
        writeValue(stream, list)
    }
}

object PigeonWrapper {
    fun wrapResult(result: Any?): List<Any?> = listOf(result)

    /**
     * An error reply holds the simple class name, the message and null, e.g.
     * [IllegalStateException, The GATT server is not open, null].
     */
    fun wrapError(exception: Throwable): List<Any?> = listOf(exception.javaClass.simpleName, exception.message, null)
}
