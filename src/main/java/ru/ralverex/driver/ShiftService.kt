/*
 * Keeps a foreground service running for the driver's shift and, on a background thread, asks the
 * server every five seconds for offered orders while the UI is not in the foreground.
 * onStartCommand reads the base URL and token from the "fortuna" preferences, posts the shift
 * notification and then starts the polling loop. Each poll compares the returned order ids with
 * the previous poll's ids and announces the first unseen one with a notification and a beep. The
 * companion flags are shared with other code: uiInForeground pauses polling, running tracks
 * whether the service is started, and onDestroy ends the loop through stopped.
 */
package ru.ralverex.driver

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Фоновый сервис смены: foreground-уведомление о смене
 * + опрос офферов, когда UI свёрнут. Уведомляет о новом оффере.
 */
class ShiftService : android.app.Service() {

    companion object {
        /**
         * Set true in onStartCommand and false in onDestroy; volatile so other threads read the
         * current value.
         */
        @Volatile var running = false
        const val ACTION_STOP = "ru.ralverex.driver.STOP"
        const val CHANNEL = "fortuna_shift"
        /** Offers get their own channel: a channel's importance can't be raised once created. */
        const val OFFER_CHANNEL = "fortuna_offers"
        const val NOTIF_ID = 1
        /**
         * Kept apart from NOTIF_ID so an offer notification does not replace the foreground shift
         * notification.
         */
        const val OFFER_NOTIF_ID = 2

        /** Приложение на переднем плане — сервис не опрашивает сервер
         *  и не дублирует уведомления. */
        @Volatile var uiInForeground = false
    }

    private var thread: Thread? = null
    @Volatile private var stopped = false
    /**
     * Ids from the last successful poll, written only by the polling thread; it starts empty, so
     * on the first poll every listed offer counts as new.
     */
    private var lastOfferIds: Set<Int> = emptySet()
    private var base = MainActivity.DEFAULT_BASE
    private var token = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request ends the service before preferences are read or startForeground is
        // called.
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        val prefs = getSharedPreferences("fortuna", Context.MODE_PRIVATE)
        base = prefs.getString("base_url", MainActivity.DEFAULT_BASE)!!
        token = prefs.getString("token", "")!!
        val note = buildNotif("Фортуна Водитель",
            "Вы на линии — заказы принимаются", ongoing = false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // From Android Q onward the foreground call also passes the special-use service type.
            startForeground(NOTIF_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTIF_ID, note)
        running = true
        // Repeated start commands reach here too, but startPolling returns early once a thread
        // exists, so only one loop runs.
        startPolling()
        Log.i("ShiftService", "onStartCommand token=${token.isNotEmpty()} running")
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Канал уведомлений (low для смены, high для офферов). */
    private fun ensureChannel(id: String, name: String, importance: Int) {
        val ch = android.app.NotificationChannel(
            id, name, importance)
        (getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager)
            .createNotificationChannel(ch)
    }

    private fun buildNotif(title: String, text: String, ongoing: Boolean): Notification {
        ensureChannel(CHANNEL, "Смена", android.app.NotificationManager.IMPORTANCE_LOW)
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(ongoing)
            .setContentIntent(open)
            .build()
    }

    private fun startPolling() {
        // A thread already exists, so no second polling loop is started.
        if (thread != null) return
        stopped = false
        thread = Thread {
            while (!stopped) {
                // Когда UI в первом плане — не дублируем уведомления
                // и не делаем лишних запросов.
                if (uiInForeground) {
                    try { Thread.sleep(5000) } catch (_: Exception) {}
                    continue
                }
                try {
                    val r = Api.get(base, "/api/orders?status=offered", token)
                    if (r.optBoolean("ok")) {
                        val arr = r.optJSONArray("orders")
                        val ids = mutableSetOf<Int>()
                        var newDesc: String? = null
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                val id = o.getInt("id"); ids.add(id)
                                // Only the first unseen id, in response order, produces text: with
                                // the previous set {5} and a response of [5, 7, 9], the text is
                                // "#7 from → to" and only one notification is shown.
                                if (id !in lastOfferIds && newDesc == null)
                                    newDesc = "#$id ${o.optString("from_addr","")} → ${o.optString("to_addr","")}"
                            }
                        }
                        if (newDesc != null) notifyNewOffer(newDesc)
                        // Replaced only after an "ok" response is fully read; if the request or
                        // parsing throws, the old set stays and the same offers are compared again
                        // next round.
                        lastOfferIds = ids
                    }
                } catch (_: Exception) { /* ошибка — попробуем на следующем круге */ }
                // The five-second pause runs after both success and failure, which sets the
                // polling rate.
                try { Thread.sleep(5000) } catch (_: Exception) {}
            }
        }.also { it.start() }
    }

    private fun notifyNewOffer(text: String) {
        try {
            // Every step here is wrapped in the catch, so a notification or tone failure never
            // stops the polling loop.
            ensureChannel(OFFER_CHANNEL, "Заказы", android.app.NotificationManager.IMPORTANCE_HIGH)
            val note = Notification.Builder(this, OFFER_CHANNEL)
                .setContentTitle("Новый заказ!")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .build()
            (getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager)
                .notify(OFFER_NOTIF_ID, note)
            // короткий звуковой сигнал; the polling thread waits out the tone, then frees it
            android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 80).apply {
                startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 400)
                Thread.sleep(400); release()
            }
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // The loop sees stopped only at the top of an iteration, so it exits after its current
        // request and sleep finish.
        stopped = true; running = false
        super.onDestroy()
    }
}
