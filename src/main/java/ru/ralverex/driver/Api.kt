/*
 * JSON over HTTPS to the panel server. Every connection goes through Tls; a given token is sent as
 * a Bearer header, and the reply body is read on error statuses too, so its "error" code reaches
 * the caller.
 */
package ru.ralverex.driver

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    fun get(base: String, path: String, token: String): JSONObject = call("GET", base, path, null, token)

    fun post(base: String, path: String, body: JSONObject, token: String = ""): JSONObject =
        call("POST", base, path, body, token)

    private fun call(method: String, base: String, path: String, body: JSONObject?, token: String): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            Tls.apply(c)
            c.requestMethod = method
            c.connectTimeout = 10000
            c.readTimeout = 15000
            if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
            return JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
        } finally {
            c.disconnect()
        }
    }
}
