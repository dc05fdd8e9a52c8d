/*
 * Posts a notification when its broadcast fires and, for ordinary messages, re-arms itself to post
 * the same message again a week later. onReceive builds the notification from intent extras and
 * posts it under the given id. Only for the "discounted_yearly" type does it add a tap action that
 * opens MainActivity. For every other type it then calls scheduleNotification, whose exact wake-up
 * alarm targets this same receiver and keeps the weekly chain going.
 */
package com.tordador.cuadernoprofesor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.chinalwb.are.R

import java.util.Calendar

class NotificationService : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id falls back to 1, so alarms scheduled without one all share the same
        // notification slot.
        val id = intent.getIntExtra("notification_id", 1)
        val message = intent.getStringExtra("notification_message") ?: ""
        val type = intent.getStringExtra("notification_type") ?: ""
        val eventActionExtra = intent.getStringExtra("event_action_extra") ?: ""

        // Construir la notificación
        val notification: Notification = NotificationCompat.Builder(context, "1")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .build()

        // Si la notificación es del tipo discounted_yearly
        if (type == "discounted_yearly") {
            val openPaywallIntent = Intent(context, MainActivity::class.java)
            openPaywallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            openPaywallIntent.putExtra("action", "discounted_yearly")  // Acción específica para abrir el Paywall
            openPaywallIntent.putExtra("event_extra", "DiscountedPaywall")  // Extra para identificar el Paywall
            openPaywallIntent.putExtra("event_action_extra", eventActionExtra)  // Extra para el evento

            val pendingIntent = PendingIntent.getActivity(
                context, 0, openPaywallIntent, PendingIntent.FLAG_IMMUTABLE
            )
            // The tap action is attached after build(), so notifications of other types have no
            // content intent and do nothing when tapped.
            notification.contentIntent = pendingIntent
        }

        // Mostrar la notificación
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(id, notification)

        // Programar la siguiente notificación si no es del tipo discounted_yearly
        if (type != "discounted_yearly") {
            // Reposting with the same id and message keeps the chain going. The rescheduled intent
            // carries no type, so each later firing reads "" and reschedules again.
            scheduleNotification(context, id, message)
        }
    }

    fun scheduleNotification(context: Context, id: Int, message: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, NotificationService::class.java)
        alarmIntent.putExtra("notification_message", message)
        alarmIntent.putExtra("notification_id", id)

        // The request code is the notification id, so alarms for different ids stay separate.
        // Scheduling the same id again replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps
        // in the new message.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            id,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Set the alarm to fire in 1 week
        val calendar = Calendar.getInstance()
        // Adding 7 to DAY_OF_WEEK moves the time forward seven days, e.g. a firing on Monday 09:00
        // schedules the next for the following Monday 09:00.
        calendar.add(Calendar.DAY_OF_WEEK, 7)

        try {
            // setExactAndAllowWhileIdle exists from API 23 and can fire during Doze; older
            // releases use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            } else {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            }
        } catch (e: SecurityException) {
            // If the system refuses an exact alarm, nothing is scheduled and the weekly chain for
            // this id ends here.
            e.printStackTrace()
        }
    }
}
