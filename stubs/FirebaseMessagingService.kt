/*
 * Stand-in for the push SDK's service base class, which can't be had here (its AAR's dependencies
 * are not served). It is a plain Service with the one callback that PushService overrides; the SDK
 * itself, which receives tokens and messages, is not rebuilt.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
