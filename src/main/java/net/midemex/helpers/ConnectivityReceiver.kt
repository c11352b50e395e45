package net.midemex.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Registered for android.net.conn.CONNECTIVITY_CHANGE; tells the screen set as listener whether
 * the device is online now.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        listener?.onNetworkConnectionChanged(isConnected(context))
    }

    companion object {
        // One screen at a time listens (the one resumed last)
        private var listener: ConnectivityReceiverListener? = null

        fun setConnectivityReceiverListener(listener: ConnectivityReceiverListener?) {
            this.listener = listener
        }

        @Suppress("DEPRECATION")
        fun isConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnectedOrConnecting == true
        }
    }
}
