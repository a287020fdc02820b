/*
 * Runs the plugin's calls as Dart would send them, under Robolectric with the stub messenger, and
 * prints each call with the decoded replies it received.
 */
package peripheral

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs tasks posted to the main looper, such as the replies the manager posts from GATT server
 * callbacks.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Sends a call as Dart does; the list gathers its decoded replies, later ones too. */
fun DartExecutor.call(method: String, vararg args: Any?): List<Any?> {
    val replies = mutableListOf<Any?>()
    val channel = "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.$method"
    // The reply callback appends each answer, so answers given after idle() still land in the
    // returned list.
    send(channel, MessagesPigeonCodec.encodeMessage(args.toList())) { replies.add(MessagesPigeonCodec.decodeMessage(it)) }
    idle()
    return replies
}

/** Plays the engine and Dart: prints each call with its replies. */
@RunWith(RobolectricTestRunner::class)
class PeripheralExample {
    @Test
    fun run() {
        val messenger = DartExecutor()
        PeripheralPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        fun show(method: String, vararg args: Any?) = println("$method${args.toList()} -> ${messenger.call(method, *args).joinToString()}")
        show("initialize")
        show("getState")
        show("setName", "Peripheral")
        show("showAppSettings")
        show("startAdvertising", AdvertiseSettingsArgs(1, true), AdvertiseDataArgs(true, listOf()), AdvertiseDataArgs(false, listOf()))
        show("stopAdvertising")
    }
}
