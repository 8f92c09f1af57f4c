/*
 * Registers a push token from the given provider with the server, reading the base URL and auth
 * token from the fortuna preferences. The request runs on a new background thread and nothing is
 * reported back to the caller.
 */
package ru.ralverex.driver

import android.content.Context
import android.provider.Settings
import org.json.JSONObject

// Push-токен регистрируется только при наличии токена авторизации.
object PushReg {
    fun register(ctx: Context, provider: String, token: String) {
        val prefs = ctx.getSharedPreferences("fortuna", Context.MODE_PRIVATE)
        // Falls back to the default base URL when none is saved.
        val base = prefs.getString("base_url", MainActivity.DEFAULT_BASE) ?: MainActivity.DEFAULT_BASE
        val auth = prefs.getString("token", "") ?: ""
        // Without an auth token nothing is sent and no thread is started.
        if (auth.isEmpty()) return
        Thread {
            val androidId = try {
                // A null result or a failed lookup of the Android ID both yield the fixed nodev
                // device id.
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "nodev"
            } catch (e: Exception) { "nodev" }
            // Errors are swallowed here. There is no retry, and no result reaches the caller.
            try {
                Api.post(base, "/api/push/register", JSONObject().put("token", token)
                    .put("provider", provider).put("device_id", androidId), auth)
            } catch (e: Exception) {}
        }.start()
    }
}
