/*
 * The push service: each new token from the push SDK goes to the panel through PushReg.
 */
package ru.ralverex.driver

import com.google.firebase.messaging.FirebaseMessagingService

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = PushReg.register(this, "fcm", token)
}
