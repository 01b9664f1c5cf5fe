/*
 * Posts a local notification through the Android notification service, using the activity held by
 * QmlApi both as the context and as the activity reopened when the notification is tapped. On API
 * 26 and higher it first registers the "qml_activities" channel that the builder targets. Each
 * call posts under the current counter value and then advances it, so notifications posted in one
 * process get distinct ids.
 */
package com.alteria.nativecomponents

object JNotifications {
    /// unique push notification id
    private var sNotificationId: Int = 0

    fun sendNotification(title: String, message: String, id : String) {
        if (QmlApi.apiLevel >= 26) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            val importanceNotification = android.app.NotificationManager.IMPORTANCE_DEFAULT
            // Must equal the channel id passed to the builder below, or the notification targets a
            // channel that was never registered.
            val channelId = "qml_activities"
            val channel = android.app.NotificationChannel(channelId, "Activities", importanceNotification)

            // Register the channel with the system
            val notificationManager = QmlApi.instance.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val notificationBuilder = androidx.core.app.NotificationCompat.Builder(QmlApi.instance, "qml_activities")
        val notificationManager = QmlApi.instance.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        val notificationIntent = android.content.Intent(
                QmlApi.instance,
                QmlApi.instance.javaClass
        )


        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for the
        // same activity class. FLAG_IMMUTABLE is required for apps targeting API 31 and higher.
        notificationBuilder.setContentIntent(android.app.PendingIntent.getActivity(
                QmlApi.instance,
                0,
                notificationIntent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                android.app.PendingIntent.FLAG_IMMUTABLE
        ))

        notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_sync)
            notificationBuilder.setContentTitle(title)


        notificationBuilder.setContentText(message)

        notificationBuilder.setAutoCancel(true)

        // The first call posts id 0 and the second posts id 1. Posting under an id that is already
        // shown would replace that notification.
        notificationManager.notify(sNotificationId, notificationBuilder.build())
        sNotificationId++
    }
}
