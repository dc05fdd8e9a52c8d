/*
 * Routes each incoming push message either to the running UI or to the system notification tray.
 * When a process of this app is in the foreground, the title, the body and the data fields
 * "action" and "campaign" go out as a local "notification" broadcast for an in-app receiver.
 * Otherwise AppUtils.showNotification displays them.
 */
package com.tordador.cuadernoprofesor

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import unnamed.AppUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val intent = Intent("notification")
        val notification = remoteMessage.notification

        if (isAppInForeground(this)) {
            intent.putExtra("messageTitle", notification?.title ?: "")
            intent.putExtra("messageBody", notification?.body ?: "")
            intent.putExtra("messageAction", remoteMessage.data["action"] ?: "")
            intent.putExtra("messageCampaign", remoteMessage.data["campaign"] ?: "")

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } else {
            // Unlike the broadcast path, action and campaign are passed as nullable values here,
            // so a missing data key arrives as null rather than "".
            AppUtils.showNotification(
                this,
                notification?.title ?: "",
                notification?.body ?: "",
                remoteMessage.data["action"],
                remoteMessage.data["campaign"]
            )
        }
    }

    override fun onNewToken(token: String) {
        // Puedes manejar el nuevo token aquí si es necesario
    }

    fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses
        // Despite its name, this holds the app's uid, so any process of this app in the foreground
        // counts.
        val packageName = context.applicationInfo.uid
        for (appProcess in appProcesses) {
            if (appProcess.uid == packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }
}
