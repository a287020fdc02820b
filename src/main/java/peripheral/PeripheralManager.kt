package peripheral

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

/**
 * Serves the channels on Android's BluetoothManager. Methods taking a callback report every failure
 * through it, exactly once, and never throw; the others throw, and setUp replies with the error.
 */
class PeripheralManager(private val context: Context) : PeripheralManagerHostApi, RequestPermissionsResultListener {
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter
        get() = manager.adapter ?: throw IllegalStateException("Bluetooth is unsupported")
    private val permissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        else emptyArray()
    private val authorized get() = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    private var authorizeCallback: ((Result<Boolean>) -> Unit)? = null

    /** The attached activity, which asks for permissions. */
    var activity: Activity? = null

    override fun getState(): BluetoothState {
        val adapter = manager.adapter ?: return BluetoothState.UNSUPPORTED
        if (!authorized) return BluetoothState.UNAUTHORIZED
        return when (adapter.state) {
            BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
            BluetoothAdapter.STATE_TURNING_ON -> BluetoothState.TURNING_ON
            BluetoothAdapter.STATE_ON -> BluetoothState.ON
            BluetoothAdapter.STATE_TURNING_OFF -> BluetoothState.TURNING_OFF
            else -> BluetoothState.UNKNOWN
        }
    }

    override fun getConfig() = ServerConfig(adapter.name, adapter.isMultipleAdvertisementSupported)

    override fun openAppSettings() {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun authorize(callback: (Result<Boolean>) -> Unit) {
        val activity = activity
        when {
            authorized -> callback(Result.success(true))
            activity == null -> callback(Result.success(false))
            else -> {
                authorizeCallback = callback
                activity.requestPermissions(permissions, REQUEST_CODE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        val callback = authorizeCallback.takeIf { requestCode == REQUEST_CODE } ?: return false
        authorizeCallback = null
        callback(Result.success(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }))
        return true
    }

    override fun setName(name: String, callback: (Result<String?>) -> Unit) {
        callback(runCatching {
            check(adapter.setName(name)) { "The adapter refused the name $name" }
            adapter.name
        })
    }

    override fun openGattServer() = TODO()

    override fun closeGattServer() = TODO()

    override fun addService(service: MutableGattServiceArgs, callback: (Result<Unit>) -> Unit) = TODO()

    override fun removeService(id: Long) = TODO()

    override fun removeAllServices() = TODO()

    override fun sendResponse(deviceId: String, requestId: Long, status: GattStatus, offset: Long, value: ByteArray?) = TODO()

    override fun notifyCharacteristicChanged(
        deviceId: String,
        handle: Long,
        needsConfirmation: Boolean,
        value: ByteArray,
        callback: (Result<Unit>) -> Unit,
    ) = TODO()

    override fun startAdvertising(
        settings: AdvertiseSettingsArgs,
        advertiseData: AdvertiseDataArgs,
        scanResponse: AdvertiseDataArgs,
        callback: (Result<Unit>) -> Unit,
    ) = TODO()

    override fun stopAdvertising() = TODO()

    private companion object {
        const val REQUEST_CODE = 1
    }
}
