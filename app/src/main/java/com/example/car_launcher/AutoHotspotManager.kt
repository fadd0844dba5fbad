/*
 * Bridges a hotspot controller to Flutter: it picks a HotspotController implementation by SDK
 * level, reads and writes the "hotspot" shared preferences, and forwards availability and on/off
 * changes to two event channels. setSettingsChannels must run before startHotspot, because the
 * listeners installed there call the lateinit channel handlers. stopHotspot detaches those
 * listeners. onReceive reads the preferences written by saveSettings inside App.runTask and
 * enables the hotspot only when enableOnBoot is set.
 */
package com.example.car_launcher

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Build
import core.HotspotController
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

class AutoHotspotManager : BroadcastReceiver() {
    /**
     * Resolved when the instance is constructed, and S and S_V2 share one implementation. Any SDK
     * level not listed throws, so the object cannot be created on such devices.
     */
    private val hotspot: HotspotController = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.Q -> app.activity.support.HotspotManager(App.appContext())
        Build.VERSION_CODES.R -> app.display.HotspotManager(App.appContext())
        Build.VERSION_CODES.S -> app.hotspot.HotspotManager(App.appContext())
        Build.VERSION_CODES.S_V2 -> app.hotspot.HotspotManager(App.appContext())
        Build.VERSION_CODES.TIRAMISU -> app.mirror.HotspotManager(App.appContext())
        else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
    }

    /**
     * Assigned only by setSettingsChannels; reading either handler before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var hotspotStatusChannel: HotspotEnabledHandler
    private lateinit var hotspotAvailableChannel: HotspotAvailableHandler

    fun isHotspotEnabled(): Boolean {
        return hotspot.isEnabled()
    }

    fun getSsid(): String {
        return hotspot.getSsid()
    }

    fun getPassword(): String {
        return hotspot.getPassphrase()
    }

    fun isMaxCompatibilityEnabled(): Boolean {
        // Returns false when the key was never saved, so max compatibility stays off until
        // saveSettings stores true.
        val preferences = App.appContext().getSharedPreferences("hotspot", MODE_PRIVATE)
        return preferences?.getBoolean("maxCompatibility", false) ?: false
    }

    fun setSettingsChannels(context: Context, messenger: BinaryMessenger) {
        hotspotAvailableChannel = HotspotAvailableHandler(context, messenger)
        hotspotStatusChannel = HotspotEnabledHandler(context, messenger)

        // Pushes the stored flag through setUse24GHz, whereas setMaxCompatibility goes through
        // updateUse24GHz.
        hotspot.setUse24GHz(isMaxCompatibilityEnabled())
    }

    fun saveSettings(enableOnBoot: Boolean, maxCompatibility: Boolean) {
        val preferences = App.appContext().getSharedPreferences("hotspot", MODE_PRIVATE)
        // The two keys are written in separate asynchronous edits, and onReceive reads both back
        // later.
        preferences.edit().putBoolean("enableOnBoot", enableOnBoot).apply()
        preferences.edit().putBoolean("maxCompatibility", maxCompatibility).apply()
    }

    fun setHotspotEnabled(value: Boolean) {
        if (value) {
            hotspot.enable()
        } else {
            hotspot.disable()
        }
    }

    fun setMaxCompatibility(value: Boolean) {
        hotspot.updateUse24GHz(value)
    }

    fun setSsid(value: String) {
        hotspot.setSsid(value)
    }

    fun setPassword(value: String) {
        hotspot.setPassphrase(value)
    }

    fun startHotspot() {
        hotspot.start()

        // Each Boolean the controller reports is forwarded to the matching Flutter stream.
        hotspot.setServiceStateListener {
            hotspotAvailableChannel.sendAvailable(it)
        }

        hotspot.setStateListener {
            hotspotStatusChannel.sendStatus(it)
        }
    }

    fun stopHotspot() {
        hotspot.stop()

        // Clearing both listeners stops further events from reaching the channel handlers after
        // stop.
        hotspot.setServiceStateListener(null)
        hotspot.setStateListener(null)
    }

    // Turns the hotspot on when the saved settings ask for it
    override fun onReceive(context: Context?, intent: Intent?) {
        (App.application() as App).runTask(javaClass.name) {
            val preferences = context?.getSharedPreferences("hotspot", MODE_PRIVATE)
            if (preferences == null) {
                return@runTask
            }

            val enableOnBoot = preferences.getBoolean("enableOnBoot", false)
            val maxCompatibility = preferences.getBoolean("maxCompatibility", false)
            // Returns before touching the controller, so when enableOnBoot is false or absent, the
            // saved compatibility flag is not applied either.
            if (!enableOnBoot) {
                return@runTask
            }

            // The band setting is applied before enable, so the hotspot comes up with the stored
            // choice.
            hotspot.updateUse24GHz(maxCompatibility)
            hotspot.enable()
        }
    }

    /**
     * Holds the sink for the on/off stream. sendStatus casts context to Activity, so the handler
     * must be built with an Activity, and values sent while no listener is attached are dropped.
     */
    class HotspotEnabledHandler(private val context: Context, messenger: BinaryMessenger) : StreamHandler {
        private var eventSink: EventSink? = null

        init {
            EventChannel(messenger, "com.example.car_launcher/HotspotEnabled").setStreamHandler(this)
        }

        override fun onListen(arguments: Any?, eventSink: EventSink?) {
            this.eventSink = eventSink
        }

        override fun onCancel(arguments: Any?) {
            this.eventSink = null
        }

        fun sendStatus(enabled: Boolean) {
            (context as Activity).runOnUiThread { eventSink?.success(enabled) }
        }
    }

    /**
     * Availability stream with the same pattern: values sent before onListen or after onCancel are
     * lost because the sink is null.
     */
    class HotspotAvailableHandler(private val context: Context, messenger: BinaryMessenger) : StreamHandler {
        private var eventSink: EventSink? = null

        init {
            EventChannel(messenger, "com.example.car_launcher/HotspotAvailable").setStreamHandler(this)
        }

        override fun onListen(arguments: Any?, eventSink: EventSink?) {
            this.eventSink = eventSink
        }

        override fun onCancel(arguments: Any?) {
            this.eventSink = null
        }

        fun sendAvailable(available: Boolean) {
            (context as Activity).runOnUiThread { eventSink?.success(available) }
        }
    }
}
