/*
 * Receives push data messages and either hands them to the running screen or posts a system
 * notification; it can also renew the messaging token. An empty payload is ignored. When this
 * app's process is in the foreground, only messages whose tipo is status_corrida are broadcast
 * through MainActivity's context. Otherwise every message becomes a notification that opens
 * MainActivity with the payload. getToken deletes the current instance id on a new thread, then
 * reports the newly issued token through a ReturnModel.
 */
package net.midemex.service

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import net.midemex.R
import net.midemex.model.PushMapper
import net.midemex.model.ReturnModel
import net.midemex.ui.main.MainActivity

class FirebaseService() : FirebaseMessagingService() {

    val TAG = "TAG_FIREBASE_SERVICE"

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data

        Log.d(TAG,data.toString())

        // Only the data payload is read, so a message that carries nothing but a notification part
        // stops here.
        if (data.isEmpty()) return

        // Foreground messages of any other tipo are dropped, with neither a broadcast nor a
        // notification.
        if (appInForeground(this)) {
            // Ride status updates are forwarded to the running activity
            if (data["tipo"] == "status_corrida") {
                val intent = Intent()
                intent.action = "net.midemex.update.pushmessage"
                intent.putExtra("message", PushMapper(data))

                // With no MainActivity instance the update is delivered nowhere.
                if(MainActivity.hasInstance()) {
                    MainActivity.instance.baseContext.sendBroadcast(intent)
                }
            }
        } else {
            showNotification(data)
        }
    }

    /**
     * Scans the running processes for one named as this package with foreground importance; a null
     * list counts as background.
     */
    private fun appInForeground(context: Context): Boolean {
        val mActivityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var isForeground = false
        val processes = mActivityManager.runningAppProcesses
        if (processes != null) {
            for (process in processes) {
                if (process.processName == context.packageName && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeground = true
                }
            }
        }
        return isForeground
    }

    private fun showNotification(data: Map<String, String>) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("messagePush", PushMapper(data))
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced by the newest payload.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // From Android 8 a notification is shown only in a channel the app has made.
        val channelId = getString(R.string.default_notification_channel_id)
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.logo_default)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Making the channel again when it exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // A fixed id of 0 makes each new notification replace the one still shown instead of
        // stacking.
        val id = 0
        notificationManager.notify(id, notificationBuilder.build())
    }

    /**
     * deleteInstanceId blocks on the network, so the work runs on its own thread. The success and
     * failure listeners, added without an executor, run on the main thread, while an IOException
     * from the delete reaches the callback on the worker thread.
     */
    fun getToken(callback: (ReturnModel) -> Unit){

        Thread{
            try{

                FirebaseInstanceId.getInstance().deleteInstanceId()

                FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener (object : OnSuccessListener<InstanceIdResult> {
                    override fun onSuccess(instanceIdResult: InstanceIdResult) {
                        val token = instanceIdResult.token
                        Log.d(TAG,token)
                        callback(ReturnModel(result = true,
                            message = "Realizado com sucesso", data = token))
                    }
                })
                    .addOnFailureListener(object : OnFailureListener{
                    override fun onFailure(exception: Exception) {
                        callback(ReturnModel(result = false,
                            message = exception.message))
                    }
                })
            }catch (e: IOException){
                callback(ReturnModel(result = false,
                    message = e.message.toString()))
                e.printStackTrace()
            }

        }.start()
    }

}
