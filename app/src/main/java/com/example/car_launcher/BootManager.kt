/*
 * Signals a boot-completed event to Flutter over one event channel. When no sink is attached, it
 * stores a "bootCompleted" flag in the "boot" preferences so the event can be delivered later. The
 * sink lives in the companion object, so it is shared between the instance that registered the
 * channel and instances the system creates to run onReceive. onReceive and handleBootTime both
 * record a time, then deliver or store the event inside App.runTask, and onListen replays a stored
 * event through checkBootCompleted.
 */
package com.example.car_launcher

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class BootManager : BroadcastReceiver() {
    companion object {
        private var callback: EventChannel.EventSink? = null
    }

    private val bootCompletedHandler = BootCompletedHandler()

    // Delivers a boot completed event that was stored while no listener was attached.
    fun checkBootCompleted(context: Context?) {
        val preferences = context?.getSharedPreferences("boot", MODE_PRIVATE)
        if (preferences == null) {
            return
        }

        // The flag is removed before success, so a later listener attach does not replay the same
        // event.
        if (preferences.getBoolean("bootCompleted", false) && callback != null) {
            preferences.edit().remove("bootCompleted").apply()
            callback?.success(null)
        }
    }

    fun register(messenger: BinaryMessenger) {
        EventChannel(messenger, "com.example.car_launcher/BootCompleted")
            .setStreamHandler(bootCompletedHandler)
    }

    fun handleBootTime(context: Context, bootTime: Long) {
        // Retrieve last boot time registered
        val preferences = context.getSharedPreferences("boot", MODE_PRIVATE)
        if (preferences == null) {
            return
        }
        // Read before the overwrite below; -1 means no time was recorded yet.
        val lastBootTime = preferences.getLong("bootTime", -1)

        preferences.edit().putLong("bootTime", SystemClock.elapsedRealtimeNanos()).apply()
        // Example: with 5000 stored and bootTime 3000, the code goes on to signal the event, while
        // bootTime 7000, or a first call with nothing stored, only saves the new time.
        if (lastBootTime == -1L || bootTime >= lastBootTime) {
            return
        }

        // A time earlier than the stored boot time counts as a new boot.
        (App.application() as App).runTask(javaClass.name) {
            val editor = preferences.edit()
            if (callback != null) {
                editor.remove("bootCompleted").apply()
                callback!!.success(null)
            } else {
                editor.putBoolean("bootCompleted", true).apply()
            }
        }
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context?, intent: Intent?) {
        val preferences = context?.getSharedPreferences("boot", MODE_PRIVATE)
        if (preferences == null) {
            return
        }

        // Records the current elapsed realtime so the next handleBootTime compares against it.
        preferences.edit().putLong("bootTime", SystemClock.elapsedRealtimeNanos()).apply()
        (App.application() as App).runTask(javaClass.name) {
            val editor = preferences.edit()
            if (callback != null) {
                editor.remove("bootCompleted").apply()
                callback!!.success(null)
            } else {
                editor.putBoolean("bootCompleted", true).apply()
            }
        }
    }

    inner class BootCompletedHandler : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
            callback = eventSink
            checkBootCompleted(App.appContext())
        }

        override fun onCancel(arguments: Any?) {
            callback = null
        }
    }
}
