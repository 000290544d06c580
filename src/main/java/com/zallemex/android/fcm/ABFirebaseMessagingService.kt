/*
 * Receives Firebase push messages. For each message with a non-empty data payload, it reports
 * receipt to the server and then shows a system notification. The report sends a JSON body holding
 * the message's push_notification_id through RestAPI, after setting its preferences and client,
 * and it ignores the outcome. The notification uses the payload's title, body and optional
 * image_url, and tapping it opens LoginActivity with a Notification extra. On Android O and later,
 * the notification is posted on a high-importance channel that is created on each message.
 */
package com.zallemex.android.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.zallemex.android.R
import com.zallemex.android.RestAPI
import com.zallemex.android.activities.LoginActivity
import com.zallemex.android.apiModels.ZallemexPNResponse
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.io.InputStream
import java.net.URL
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class ABFirebaseMessagingService() : FirebaseMessagingService() {
    private val TAG = "ABFirebaseMessagingServ"
    val ADMIN_CHANNEL_ID = "AB"
    private var api = RestAPI
    /**
     * Uses the last five digits of the current millisecond time, so ids range from 0 to 99999; for
     * example, a time ending in ...12345 gives 12345. Times exactly 100 seconds apart give the
     * same id, so the later notification replaces the earlier one.
     */
    private fun getNotificationId(): Int {
        val timestamp = java.util.Date().time.toString()
        val result = timestamp.substring(timestamp.length - 5)
        return result.toInt()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "FROM : " + message.from)

        // A message with no data payload is only logged, so it gets neither a receipt report nor a
        // notification.
        if (message.data.isNotEmpty()) {
            Log.d(TAG, "Message data : " + message.data)
            updateTimeReceived(message)
            sendNotification(message)
        }
    }

    private fun updateTimeReceived(remoteMessage: RemoteMessage) {
        try {
            val bodyJSON = JSONObject()
            bodyJSON.put(
                "push_notification_id",
                remoteMessage.data.get("push_notification_id")
            )

            val bodyString = bodyJSON.toString()
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bodyString
            )
            // RestAPI is given the default shared preferences and a client before the call is
            // created from it.
            api.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(applicationContext))
            api.setClient()

            // The call runs asynchronously, and both callbacks are empty, so a failed report is
            // silent and is not retried.
            val call = api.updatePushNotificationReceived(body)
            call.enqueue(object : Callback<ZallemexPNResponse> {
                override fun onResponse(
                    call: Call<ZallemexPNResponse>,
                    response: Response<ZallemexPNResponse>
                ) {

                }

                override fun onFailure(call: Call<ZallemexPNResponse>, t: Throwable) {

                }
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the custom expanded layout. It downloads the image synchronously on the calling
     * thread, decodes it, then sets the launcher icon, title, body and bitmap. If the download
     * throws IOException, bmp stays null and the layout is still returned without an image.
     */
    private fun encodeImageInAlert(imageURL: String?, title: String?, body: String?): RemoteViews {
        var bmp: Bitmap? = null

        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.setSummaryText(title)

        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(body)
        bigTextStyle.bigText(body)
        try {
            Log.d(TAG, "Creating image for notification. Image URL: $imageURL")
            (URL(imageURL).content as InputStream).use { `in` ->
                bmp = BitmapFactory.decodeStream(`in`)
            }
            bigPictureStyle.bigPicture(bmp)

        } catch (e: IOException) {
            e.printStackTrace()
        }

        val notificationLayoutExpanded = RemoteViews(packageName, R.layout.big_text_and_picture)
        notificationLayoutExpanded.setImageViewResource(R.id.icon, R.mipmap.ic_launcher)
        notificationLayoutExpanded.setTextViewText(R.id.title, title)
        notificationLayoutExpanded.setTextViewText(R.id.text, body)
        notificationLayoutExpanded.setImageViewBitmap(R.id.alert_image, bmp)

        return notificationLayoutExpanded
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        val title = remoteMessage.data.get("title")
        val messageBody = remoteMessage.data.get("body")


        val intent = Intent(this, LoginActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("Notification", true)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Stays null when image_url is missing or blank, and in that case no custom expanded
        // layout is set.
        var remoteViews: RemoteViews? = null
        val imageUrl: String? = remoteMessage.data.get("image_url")
        if (!imageUrl.isNullOrBlank()) {
            remoteViews = encodeImageInAlert(imageUrl, title, messageBody)
        }

        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setCustomBigContentView(remoteViews)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O. The builder's channel id must match the
        // id of the channel created here, so both use "huh".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    "huh",
                    "App Alerts",
                    NotificationManager.IMPORTANCE_HIGH
                )
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
            notificationBuilder.setChannelId("huh")
        }

        notificationManager.notify(getNotificationId(), notificationBuilder.build())
    }
}
