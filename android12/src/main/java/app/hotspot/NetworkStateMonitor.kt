/*
 * Reports the current connection as a map of type, signal level and subtype, and pushes a fresh
 * map to one NetworkListener when Wi-Fi state, Wi-Fi RSSI, the default network or telephony
 * display info changes. startListening stores the listener, registers two broadcast receivers, the
 * phone state listener and the default network callback, then reports once at once; stopListening
 * undoes those registrations and clears the listener. Every change callback posts to the main
 * thread and rebuilds the whole map through getConnectivityState, which picks the transport and
 * asks signalLevelOf and subtypeOf for the rest.
 */
package app.hotspot

import android.annotation.RequiresPermission
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import platform.NetworkListener
import platform.NetworkMonitor
import java.util.HashMap

@SuppressLint("MissingPermission")
class NetworkStateMonitor(val context: Context) : NetworkMonitor {
    class PassiveTelephonyCallback() : TelephonyCallback() { }
    /**
     * Subtype codes 1 to 4 come from cellular generations and 5 or 6 from Wi-Fi bands, so a
     * subtype value never overlaps between sources; 0 means none in every field.
     */
    companion object {
        const val WIFI = 1
        const val CELLULAR = 2

        const val GEN_2G = 1
        const val GEN_3G = 2
        const val GEN_4G = 3
        const val GEN_5G = 4

        const val WIFI_2_4_GHZ = 5
        const val WIFI_5_GHZ = 6

        const val TYPE_KEY = "type"
        const val LEVEL_KEY = "level"
        const val SUBTYPE_KEY = "subtype"
    }

    /**
     * Each callback posts to the main thread, so the listener and getConnectivityState always run
     * there. Posts that run after stopListening see a null listener and do nothing.
     */
    private val rssiReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            context.mainThreadHandler.post {
                listener?.apply { onStatusChanged(context, getConnectivityState()) }
            }
        }
    }

    /**
     * Wi-Fi being switched on or off triggers the same full refresh as an RSSI change.
     */
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            context.mainThreadHandler.post {
                listener?.apply { onStatusChanged(context, getConnectivityState()) }
            }
        }
    }

    /**
     * Registered as the default-network callback, so it fires when the system default network
     * appears or goes away, not for each network.
     */
    private val networkCallback = object: ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            context.mainThreadHandler.post {
                listener?.apply { onStatusChanged(context, getConnectivityState()) }
            }
        }
        override fun onLost(network: Network) {
            context.mainThreadHandler.post {
                listener?.apply { onStatusChanged(context, getConnectivityState()) }
            }
        }
    }

    /**
     * Registered only for LISTEN_DISPLAY_INFO_CHANGED, so a change in the radio technology shown
     * to the user triggers a refresh.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
            super.onDisplayInfoChanged(telephonyDisplayInfo)
            context.mainThreadHandler.post {
                listener?.apply { onStatusChanged(context, getConnectivityState()) }
            }
        }
    }

    private val displayInfoCallback = PassiveTelephonyCallback()

    /**
     * Fallback when there is no active network or no capabilities for it; nothing in this class
     * assigns it, so that case reports type 0, level 0 and subtype 0.
     */
    private var currentType = 0
    private var unknownSubtype = 0
    private var listener: NetworkListener? = null

    private val wifiType = WIFI
    private val cellularType = CELLULAR
    private val gen2gSubtype = GEN_2G
    private val gen3gSubtype = GEN_3G
    private val gen4gSubtype = GEN_4G
    private val gen5gSubtype = GEN_5G
    private val band24GHz = WIFI_2_4_GHZ
    private val band5GHz = WIFI_5_GHZ
    private val typeKey = TYPE_KEY
    private val levelKey = LEVEL_KEY
    private val subtypeKey = SUBTYPE_KEY

    /**
     * Builds a new map on every call, so each callback reports live state. Example: an active
     * network with only TRANSPORT_WIFI at 5180 MHz and RSSI -40 gives type 1, level 3 and subtype
     * 6.
     */
    override fun getConnectivityState(): HashMap<String, Int> {
        var newType = currentType

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.activeNetwork?.let { activeNetwork ->
            cm.getNetworkCapabilities(activeNetwork)?.let { networkCapabilities ->
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    newType = wifiType
                }
                // cellular wins when both transports are reported
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    newType = cellularType
                }
            }
        }

        val networkInfo = HashMap<String, Int>()
        networkInfo[typeKey] = newType
        networkInfo[levelKey] = signalLevelOf(newType)
        networkInfo[subtypeKey] = subtypeOf(newType)
        return networkInfo
    }

    @RequiresPermission(allOf = ["android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_NETWORK_STATE"])
    override fun startListening(listener: NetworkListener) {
        this.listener = listener

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        context.registerReceiver(wifiStateReceiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        context.registerReceiver(rssiReceiver, IntentFilter(WifiManager.RSSI_CHANGED_ACTION))

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback(networkCallback)

        // This first report runs synchronously on the calling thread, not through the main-thread
        // post the callbacks use.
        this.listener?.apply { onStatusChanged(context, getConnectivityState()) }
    }

    /**
     * Must follow startListening: unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    override fun stopListening() {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        context.unregisterReceiver(wifiStateReceiver)
        context.unregisterReceiver(rssiReceiver)

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkCallback)

        listener = null
    }

    /**
     * Cellular subtype needs READ_PHONE_STATE, checked on every call; without it, or for an
     * unlisted network type such as NETWORK_TYPE_UNKNOWN, the result stays 0. Example:
     * NETWORK_TYPE_HSPAP gives gen3gSubtype, 2.
     */
    fun subtypeOf(type: Int): Int {
        var subtype = unknownSubtype
        when (type) {
            cellularType -> {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val permissionStatus = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                    subtype = when (telephonyManager.dataNetworkType) {
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_GSM -> gen2gSubtype
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EVDO_0 ,
                        TelephonyManager.NETWORK_TYPE_EVDO_A ,
                        TelephonyManager.NETWORK_TYPE_HSPA ,
                        TelephonyManager.NETWORK_TYPE_HSDPA ,
                        TelephonyManager.NETWORK_TYPE_HSUPA ,
                        TelephonyManager.NETWORK_TYPE_EVDO_B ,
                        TelephonyManager.NETWORK_TYPE_EHRPD ,
                        TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> gen3gSubtype
                        TelephonyManager.NETWORK_TYPE_LTE,
                        TelephonyManager.NETWORK_TYPE_IWLAN,
                        TelephonyManager.NETWORK_TYPE_LTE_CA -> gen4gSubtype
                        TelephonyManager.NETWORK_TYPE_NR -> gen5gSubtype
                        else -> subtype
                    }
                }
            }
            // Example: 2437 MHz lies in 2401 to 2499 and gives band24GHz, 5; a frequency in
            // neither band, including 6 GHz ones, stays 0.
            wifiType -> {
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val frequency = wifiManager.connectionInfo.frequency
                if (isBand24GHz(frequency)) subtype = band24GHz
                else if (isBand5GHz(frequency)) subtype = band5GHz
            }
        }
        return subtype
    }

    /**
     * Cellular level is SignalStrength.getLevel, 0 to 4, or 0 with no signal strength; Wi-Fi RSSI
     * is bucketed into 4 levels, 0 to 3, so the scales differ by one step. Other types give 0.
     */
    fun signalLevelOf(type: Int): Int {
        var signalLevel = 0

        when(type) {
            cellularType -> {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                signalLevel = tm.signalStrength?.level ?: 0
            }
            wifiType -> {
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val rssi = wifiManager.connectionInfo.rssi
                signalLevel = WifiManager.calculateSignalLevel(rssi, 4)
            }
        }
        return signalLevel
    }

    // frequencies in MHz
    fun isBand24GHz(value: Int) = 2401 <= value && value < 2500

    /**
     * Upper bounds are exclusive: 2500 and 5900 fall in neither band.
     */
    fun isBand5GHz(value: Int) = 4901 <= value && value < 5900
}
