package net.midemex.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Counts the time of the ride in seconds, going on from the "timerExtra" it is started with, and
 * broadcasts it every second as "timerUpdated" (extra "timerExtra"), which UpdateTimeReceiver
 * shows on the map screen. It counts until it is stopped.
 */
class TimerService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var time = 0.0

    private val tick = object : Runnable {
        override fun run() {
            time++
            val update = Intent("timerUpdated")
            update.putExtra("timerExtra", time)
            // The receiver is the app's own, registered at run time.
            update.setPackage(packageName)
            sendBroadcast(update)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start restarts the count from the value it brings, not from both.
        handler.removeCallbacks(tick)
        time = intent?.getDoubleExtra("timerExtra", 0.0) ?: 0.0
        handler.postDelayed(tick, 1000)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }
}
