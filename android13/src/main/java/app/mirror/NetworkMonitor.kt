/*
 * Reports the device's current connection as a map of three integer codes (transport type, signal
 * level, and band or generation subtype), and pushes a fresh map to one listener whenever Wi-Fi
 * state, Wi-Fi RSSI, the default network or telephony display info changes. getConnectivityState
 * picks the type from the active network's transports, then getSignalLevel and mapSubtype query
 * the telephony or Wi-Fi service for that type. startListening stores the listener and registers
 * all four sources, and stopListening removes the same four and clears the listener, so the calls
 * must come in pairs. Every source callback posts to the main thread before calling the listener.
 */
package app.mirror

import android.Manifest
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

@SuppressLint("MissingPermission")
class NetworkMonitor(val context: Context): platform.NetworkMonitor {

    /**
     * Codes placed in the info map. 0 means unknown for subtype and no signal for level.
     */
    private val wifiType = 1
    /**
     * Values of the "type" entry; 0 is the default when neither transport is found.
     */
    private val cellularType = 2
    private var unknownValue = 0
    /**
     * Cellular generation codes 1 to 4 share the "subtype" entry with the Wi-Fi band codes 5 and
     * 6, so a subtype value alone tells a generation from a band.
     */
    private val networkGen2 = 1
    private val networkGen3 = 2
    private val networkGen4 = 3
    private val networkGen5 = 4
    private val wifi24GHz = 5
    private val wifi5GHz = 6
    /**
     * Nothing here assigns this. With no active network, or neither transport, the type stays 0.
     */
    private var networkType = 0

    /**
     * Every map returned by getConnectivityState has all three keys.
     */
    private val typeKey = "type"
    private val levelKey = "level"
    private val subtypeKey = "subtype"

    /**
     * Null before startListening and after stopListening; a post that runs after stopListening
     * finds null and calls nothing.
     */
    private var listener: NetworkListener? = null

    /**
     * RSSI changes move the Wi-Fi level entry, so each one triggers a new snapshot.
     */
    private val rssiReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Broadcasts are rebuilt on the main thread so the listener always runs there.
            ctx.mainThreadHandler.post {
                listener?.onStatusChanged(context = ctx, info = getConnectivityState())
            }
        }
    }

    /**
     * Fires when Wi-Fi is turned on or off.
     */
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            ctx.mainThreadHandler.post {
                listener?.onStatusChanged(context = ctx, info = getConnectivityState())
            }
        }
    }

    /**
     * Registered as the default network callback, so a switch of default network, for example from
     * Wi-Fi to cellular, arrives as onLost and onAvailable.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback(){
        override fun onAvailable(network: Network) {
            // The network argument is ignored; the state is read again when the post runs, so it
            // reflects the active network at that moment.
            context.mainThreadHandler.post {
                listener?.onStatusChanged(context = context, info = getConnectivityState())
            }
        }

        override fun onLost(network: Network) {
            context.mainThreadHandler.post {
                listener?.onStatusChanged(context = context, info = getConnectivityState())
            }
        }
    }

    private val telephonyCallback: TelephonyCallback = object : TelephonyCallback() {}

    /**
     * Display info changes follow changes of the cellular radio technology, so the subtype entry
     * is refreshed with them.
     */
    @Suppress("DEPRECATION")
    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
            super.onDisplayInfoChanged(info)
            context.mainThreadHandler.post {
                listener?.onStatusChanged(context = context, info = getConnectivityState())
            }
        }
    }

    /**
     * Worked example: a Wi-Fi-only network at 5180 MHz gives type 1, level from
     * calculateSignalLevel on its RSSI, and subtype 6. A cellular LTE network gives type 2, the
     * SignalStrength level, and subtype 3.
     */
    override fun getConnectivityState(): HashMap<String, Int> {
        var type = networkType
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        // With no active network or no capabilities, type keeps its starting value, and both level
        // and subtype fall through to 0.
        if (network != null) {
            cm.getNetworkCapabilities(network)?.let { networkCapabilities ->
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = wifiType
                }
                // Checked after wifi, so a network with both transports reports cellular.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = cellularType
                }
            }
        }
        // Level and subtype are computed from the final type, and each call builds a new map.
        return hashMapOf(
            typeKey to type,
            levelKey to getSignalLevel(type),
            subtypeKey to mapSubtype(type),
        )
    }

    @RequiresPermission(allOf = [Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE])
    /**
     * The listener gets a snapshot right after registration, before any change arrives.
     */
    override fun startListening(listener: NetworkListener) {
        // Set before the sources are registered, so an event posted during registration already
        // reaches it.
        this.listener = listener
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        @Suppress("DEPRECATION")
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        context.registerReceiver(wifiStateReceiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        context.registerReceiver(rssiReceiver, IntentFilter(WifiManager.RSSI_CHANGED_ACTION))
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Once registered, the callback also reports the current default network, so a posted
        // snapshot can follow the direct one below.
        cm.registerDefaultNetworkCallback(networkCallback)
        // Called on the caller's thread, not posted like the callbacks.
        this.listener?.onStatusChanged(context = context, info = getConnectivityState())
    }

    /**
     * Call only after startListening. unregisterReceiver throws IllegalArgumentException for a
     * receiver that was never registered.
     */
    override fun stopListening() {
        // Removes the same four sources that startListening added; LISTEN_NONE detaches the phone
        // state listener.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        @Suppress("DEPRECATION")
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        context.unregisterReceiver(wifiStateReceiver)
        context.unregisterReceiver(rssiReceiver)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkCallback)
        listener = null
    }


    /**
     * Worked example: NETWORK_TYPE_HSPAP maps to 2, NETWORK_TYPE_NR maps to 4, and a Wi-Fi link at
     * 2437 MHz maps to 5.
     */
    private fun mapSubtype(type: Int): Int {
        if (type == cellularType) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Without READ_PHONE_STATE the cellular subtype is 0.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Types not listed, including unknown, fall through to 0.
                when (tm.dataNetworkType) {
                    TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN,
                    TelephonyManager.NETWORK_TYPE_GSM -> return networkGen2

                    TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA -> return networkGen3

                    // IWLAN is counted with the 4G code here.
                    TelephonyManager.NETWORK_TYPE_LTE,
                    TelephonyManager.NETWORK_TYPE_IWLAN,
                    TelephonyManager.NETWORK_TYPE_LTE_CA -> return networkGen4

                    TelephonyManager.NETWORK_TYPE_NR -> return networkGen5
                }
            }
        } else if (type == wifiType) {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Frequency is in MHz.
            val frequency = wm.connectionInfo.frequency
            if (isWifi24GHz(frequency)) {
                return wifi24GHz
            } else {
                if (isWifi5GHz(frequency)) {
                    return wifi5GHz
                }
            }
        }
        // Reached for any other type, for a cellular type not listed or without the permission,
        // and for a Wi-Fi frequency outside both ranges.
        return unknownValue
    }

    /**
     * SignalStrength.getLevel runs from 0 to 4 while Wi-Fi runs from 0 to 3, so the same level
     * number is not on the same scale for both types.
     */
    private fun getSignalLevel(type: Int):Int{
        if(type == cellularType){
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val strength = tm.signalStrength
            // A null strength gives level 0.
            return strength?.level ?: 0
        }else if(type == wifiType){
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val rssi = wm.connectionInfo.rssi
            // Four levels, so the result is 0 to 3.
            return WifiManager.calculateSignalLevel(rssi, 4)
        }
        return 0
    }

    /**
     * Both bounds are inclusive.
     */
    private fun isWifi24GHz(frequency: Int):Boolean{
        // 2412 MHz gives the 2.4 GHz code and 5180 gives the 5 GHz code. 5955 matches neither
        // range and gives 0.
        return frequency in 2401..2499
    }

    private fun isWifi5GHz(frequency: Int):Boolean{
        // Inclusive bounds, in MHz.
        return frequency in 4901..5899
    }
}
