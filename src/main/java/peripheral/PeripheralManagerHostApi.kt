/*
 * Exposes a peripheral-side Bluetooth Low Energy API to Dart through Flutter message channels,
 * with one channel per operation. The interface declares the host operations, and setUp binds an
 * implementation to a BinaryMessenger by giving each channel a handler. Each handler decodes a
 * positional argument list, calls the matching interface method, and replies with a one-element
 * list holding the result or an error list from PigeonWrapper.wrapError. Calling setUp with a null
 * api clears every handler on the same channels, so setUp can both attach an implementation and
 * detach it.
 */
package peripheral

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Implementations are called from the channel handlers in setUp; callback methods may complete
 * later, and a reply is sent only when the callback is invoked.
 */
interface PeripheralManagerHostApi {

    /**
     * Only the enum's raw value crosses the channel, not the enum object itself.
     */
    fun getState(): BluetoothState

    /**
     * Its result is sent on the channel named "initialize", not on one named after this method.
     */
    fun getConfig(): ServerConfig

    fun openAppSettings()

    /**
     * A failed Result is sent as an error list, and a successful Boolean is sent through
     * wrapResult.
     */
    fun authorize(callback: (Result<Boolean>) -> Unit)

    /**
     * handle arrives from Dart as Int or Long and is widened to Long before this call, and value
     * is passed through as the decoded ByteArray.
     */
    fun notifyCharacteristicChanged(
        deviceId: String,
        handle: Long,
        needsConfirmation: Boolean,
        value: ByteArray,
        callback: (Result<Unit>) -> Unit,
    )

    /**
     * The callback may carry a null String, which is forwarded to Dart unchanged as a successful
     * reply.
     */
    fun setName(name: String, callback: (Result<String?>) -> Unit)

    fun removeAllServices()

    /**
     * status is decoded from its raw Int by GattStatus.ofRaw before the call, and value is the
     * only nullable argument in the interface.
     */
    fun sendResponse(
        deviceId: String,
        requestId: Long,
        status: GattStatus,
        offset: Long,
        value: ByteArray?,
    )

    fun openGattServer()

    fun closeGattServer()

    /**
     * service must already be a decoded MutableGattServiceArgs, since the handler casts the first
     * argument without converting it.
     */
    fun addService(service: MutableGattServiceArgs, callback: (Result<Unit>) -> Unit)

    fun removeService(id: Long)

    fun stopAdvertising()

    /**
     * All three argument objects are cast directly from the message list at positions 0, 1 and 2,
     * and the reply waits for the callback.
     */
    fun startAdvertising(
        settings: AdvertiseSettingsArgs,
        advertiseData: AdvertiseDataArgs,
        scanResponse: AdvertiseDataArgs,
        callback: (Result<Unit>) -> Unit,
    )

    companion object {
        // Built lazily on first access and shared by every channel that setUp creates, so Dart
        // must encode messages with the matching codec.
        val codec: MessageCodec<Any?> by lazy { MessagesPigeonCodec }

        // JvmOverloads generates an overload without messageChannelSuffix, so Java callers can use
        // the default empty suffix.
        @JvmOverloads
        fun setUp(binaryMessenger: BinaryMessenger, api: PeripheralManagerHostApi?, messageChannelSuffix: String = "") {
            // The suffix lets several instances share one messenger without name clashes; for
            // example, "abc" becomes ".abc" and is appended to every channel name, while an empty
            // suffix adds nothing.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            // Channel names must match the names used on the Dart side exactly, including the
            // prefix, the method segment and the suffix.
            val channel_initialize = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.initialize$separatedMessageChannelSuffix", codec)
            // Synchronous handlers follow one pattern: any Throwable from the api call is caught
            // and turned into an error list, and otherwise the result or a single null is wrapped
            // in a list.
            if (api != null) {
                channel_initialize.setMessageHandler { _, reply -> 
                    val wrapped: List<Any?> = try {
                        listOf(api.getConfig())
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                // Setting a null handler removes any handler registered earlier on this channel
                // name.
                channel_initialize.setMessageHandler(null)
            }
            val channel_getState = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.getState$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel_getState.setMessageHandler { _, reply -> 
                    val wrapped: List<Any?> = try {
                        // The enum is reduced to its raw value so the codec can encode it as a
                        // plain integer.
                        listOf(api.getState().raw)
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                channel_getState.setMessageHandler(null)
            }
            val channel_authorize = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.authorize$separatedMessageChannelSuffix", codec)
            if (api != null) {
                // Asynchronous handlers do not wrap the api call in try/catch; the reply comes
                // from the callback, which checks exceptionOrNull first and otherwise sends
                // getOrNull through wrapResult.
                channel_authorize.setMessageHandler { _, reply -> 
                    api.authorize { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonWrapper.wrapError(error))
                        } else {
                            reply.reply(PigeonWrapper.wrapResult(result.getOrNull()))
                        }
                    }
                }
            } else {
                channel_authorize.setMessageHandler(null)
            }
            val channel_showAppSettings = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.showAppSettings$separatedMessageChannelSuffix", codec)
            if (api != null) {
                // This Dart-facing channel name, showAppSettings, differs from the interface
                // method it calls, openAppSettings.
                channel_showAppSettings.setMessageHandler { _, reply -> 
                    val wrapped: List<Any?> = try {
                        api.openAppSettings()
                        listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                channel_showAppSettings.setMessageHandler(null)
            }
            val channel_setName = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.setName$separatedMessageChannelSuffix", codec)
            if (api != null) {
                // The incoming message is treated as a positional list, so argument order must
                // match the Dart side's encoding.
                channel_setName.setMessageHandler { message, reply -> 
                    val args = message as List<Any?>
                    val nameArg = args[0] as String
                    api.setName(nameArg) { result: Result<String?> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonWrapper.wrapError(error))
                        } else {
                            reply.reply(PigeonWrapper.wrapResult(result.getOrNull()))
                        }
                    }
                }
            } else {
                channel_setName.setMessageHandler(null)
            }
            val channel_notifyCharacteristicChanged = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.notifyCharacteristicChanged$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel_notifyCharacteristicChanged.setMessageHandler { message, reply -> 
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    // The codec can deliver an integer that fits in 32 bits as Int, so the value
                    // is widened to Long; for example, a handle of 5 arriving as Int becomes 5L,
                    // while a value above Int.MAX_VALUE already arrives as Long.
                    val handleArg = if (args[1] is Int) (args[1] as Int).toLong() else args[1] as Long
                    val needsConfirmationArg = args[2] as Boolean
                    val valueArg = args[3] as ByteArray
                    api.notifyCharacteristicChanged(deviceIdArg, handleArg, needsConfirmationArg, valueArg) { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonWrapper.wrapError(error))
                        } else {
                            // The callback's Unit result is not sent; success is reported as
                            // wrapResult(null).
                            reply.reply(PigeonWrapper.wrapResult(null))
                        }
                    }
                }
            } else {
                channel_notifyCharacteristicChanged.setMessageHandler(null)
            }
            val channel_openGATTServer = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.openGATTServer$separatedMessageChannelSuffix", codec)
            if (api != null) {
                // The GATT server channels use the uppercase spelling openGATTServer and
                // closeGATTServer, unlike the interface's openGattServer and closeGattServer.
                channel_openGATTServer.setMessageHandler { _, reply -> 
                    val wrapped: List<Any?> = try {
                        api.openGattServer()
                        listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                channel_openGATTServer.setMessageHandler(null)
            }
            val channel_closeGATTServer = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.closeGATTServer$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel_closeGATTServer.setMessageHandler { _, reply -> 
                    val wrapped: List<Any?> = try {
                        api.closeGattServer()
                        listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                channel_closeGATTServer.setMessageHandler(null)
            }
            val channel_addService = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.addService$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel_addService.setMessageHandler { message, reply -> 
                    val args = message as List<Any?>
                    // The element is cast without conversion, so the codec must already have
                    // rebuilt a MutableGattServiceArgs from the message.
                    val serviceArg = args[0] as MutableGattServiceArgs
                    api.addService(serviceArg) { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonWrapper.wrapError(error))
                        } else {
                            reply.reply(PigeonWrapper.wrapResult(null))
                        }
                    }
                }
            } else {
                channel_addService.setMessageHandler(null)
            }
            val channel_removeService = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.removeService$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel_removeService.setMessageHandler { message, reply -> 
                    val args = message as List<Any?>
                    // id uses the same Int-or-Long widening as the other integer arguments, before
                    // the try block starts.
                    val idArg = if (args[0] is Int) (args[0] as Int).toLong() else args[0] as Long
                    // Unlike the other handlers that take arguments, this one decodes its argument
                    // first and only then wraps the api call in try/catch.
                    val wrapped: List<Any?> = try {
                        api.removeService(idArg)
                        listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                channel_removeService.setMessageHandler(null)
            }
            val channel_removeAllServices = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.removeAllServices$separatedMessageChannelSuffix", codec)
            if (api != null) {
                // No arguments are read, so any message content is ignored.
                channel_removeAllServices.setMessageHandler { _, reply -> 
                    val wrapped: List<Any?> = try {
                        api.removeAllServices()
                        listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                channel_removeAllServices.setMessageHandler(null)
            }
            val channel_startAdvertising = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.startAdvertising$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel_startAdvertising.setMessageHandler { message, reply -> 
                    val args = message as List<Any?>
                    // The settings, advertise data and scan response are taken from positions 0, 1
                    // and 2 of the list.
                    val settingsArg = args[0] as AdvertiseSettingsArgs
                    val advertiseDataArg = args[1] as AdvertiseDataArgs
                    val scanResponseArg = args[2] as AdvertiseDataArgs
                    api.startAdvertising(settingsArg, advertiseDataArg, scanResponseArg) { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonWrapper.wrapError(error))
                        } else {
                            reply.reply(PigeonWrapper.wrapResult(null))
                        }
                    }
                }
            } else {
                channel_startAdvertising.setMessageHandler(null)
            }
            val channel_stopAdvertising = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.stopAdvertising$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel_stopAdvertising.setMessageHandler { _, reply -> 
                    val wrapped: List<Any?> = try {
                        // This handler replies as soon as stopAdvertising returns and does not
                        // wait on any callback.
                        api.stopAdvertising()
                        listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                channel_stopAdvertising.setMessageHandler(null)
            }
            val channel_sendResponse = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.sendResponse$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel_sendResponse.setMessageHandler { message, reply -> 
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    // requestId and offset both go through the Int-or-Long widening; for example,
                    // an offset of 0 sent as Int becomes 0L.
                    val requestIdArg = if (args[1] is Int) (args[1] as Int).toLong() else args[1] as Long
                    // ofRaw returns null for a raw value with no matching status, and the non-null
                    // assertion then throws here, outside the try that wraps sendResponse.
                    val statusArg = GattStatus.ofRaw(args[2] as Int)!!
                    val offsetArg = if (args[3] is Int) (args[3] as Int).toLong() else args[3] as Long
                    // A null value is allowed and is passed to sendResponse as null.
                    val valueArg = args[4] as ByteArray?
                    val wrapped: List<Any?> = try {
                        // Decoding is already complete at this point, so only exceptions thrown by
                        // sendResponse itself are caught and sent back as an error list.
                        api.sendResponse(deviceIdArg, requestIdArg, statusArg, offsetArg, valueArg)
                        listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        PigeonWrapper.wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                channel_sendResponse.setMessageHandler(null)
            }
        }
    }
}
