package net.midemex.service

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast

/**
 * Checks the network before a request that would only fail without it. Both calls are made from
 * background threads.
 */
class ConnectionService {

    @Suppress("DEPRECATION")
    fun checkAppConnection(activity: Activity): Boolean {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    // The request is dropped; the user is told why, and the screen asks again on its next step.
    fun resetRequest(activity: Activity) {
        activity.runOnUiThread {
            Toast.makeText(activity, "Sem conexão com a internet", Toast.LENGTH_SHORT).show()
        }
    }
}
