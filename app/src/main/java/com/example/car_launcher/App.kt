package com.example.car_launcher

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

class App : Application() {
    // Set here, before the system builds the manifest's receivers and activities.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        instance = this
    }

    /**
     * Runs the block on the main thread, where Flutter's event sinks are called; a failure is
     * logged under name.
     */
    fun runTask(name: String, block: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            try {
                block()
            } catch (e: Exception) {
                Log.e(name, "task failed", e)
            }
        }
    }

    companion object {
        // SystemClock.elapsedRealtimeNanos() when the process started
        private val startTime = SystemClock.elapsedRealtimeNanos()
        private lateinit var instance: App

        fun startTime(): Long = startTime

        fun application(): Application = instance

        fun appContext(): Context = instance
    }
}
