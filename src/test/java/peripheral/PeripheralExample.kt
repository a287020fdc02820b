package peripheral

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sends a call to its channel as Dart does; the list gathers every decoded reply, later ones too. */
fun DartExecutor.call(method: String, vararg args: Any?): List<Any?> {
    val replies = mutableListOf<Any?>()
    val channel = "dev.flutter.pigeon.bluetooth_low_energy_android.MyPeripheralManagerHostAPI.$method"
    send(channel, MessagesPigeonCodec.encodeMessage(args.toList())) { replies.add(MessagesPigeonCodec.decodeMessage(it)) }
    shadowOf(Looper.getMainLooper()).idle()
    return replies
}

/** Plays the engine's and Dart's part: attaches the plugin, then prints each call with its replies. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PeripheralExample {
    @Test
    fun run() {
        val messenger = DartExecutor()
        PeripheralPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        val calls = listOf(
            "initialize" to listOf(),
            "getState" to listOf(),
            "setName" to listOf("Peripheral"),
            "showAppSettings" to listOf(),
        )
        for ((method, args) in calls) println("$method$args -> ${messenger.call(method, *args.toTypedArray()).joinToString()}")
    }
}
