/*
 * Stores each timer broadcast's elapsed value on MainActivity.rideTime and shows it as mm:ss in
 * the textTimer view. A missing "timerExtra" reads as 0.0, which shows "00:00".
 */
package net.midemex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.TextView
import br.com.taxidigitaltdpt.R
import kotlin.math.roundToInt
import net.midemex.ui.main.MainActivity

class UpdateTimeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        MainActivity.instance.let {
            it.rideTime = intent.getDoubleExtra("timerExtra", 0.0)
            val text = it.findViewById<TextView>(R.id.textTimer)
            text.text = getTimeStringFromDouble(it.rideTime)
        }
    }

    // Only minutes and seconds within the current hour are shown
    private fun getTimeStringFromDouble(time: Double): String {
        val resultInt = time.roundToInt()
        // The value is treated as seconds: 3725.4 rounds to 3725, leaves 125 after the modulos,
        // giving 2 minutes and 5 seconds, shown as "02:05".
        val minutes = resultInt % 86400 % 3600 / 60
        val seconds = resultInt % 86400 % 3600 % 60

        return makeTimeString(minutes, seconds)
    }

    private fun makeTimeString(min: Int, sec: Int): String = String.format("%02d:%02d", min, sec)

}
