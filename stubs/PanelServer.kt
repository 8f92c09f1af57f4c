/*
 * Stand-in for the panel server that the driver app talks to, which can't be had here. It serves
 * HTTPS on localhost with the key in stubs/panel.p12, whose certificate is the app's pin in
 * res/raw/fortuna. Its state lives in memory, loaded from stubs/seed.json (drivers and orders);
 * each path that the app calls works on that state, and one line is printed for each request.
 * Started by `mvn -q compile exec:java -Dexec.args=8443`; tests start it in-process on port 0.
 */
package panel

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class PanelServer(seed: File = File("stubs/seed.json")) {
    private val data = JSONObject(seed.readText())
    val drivers = list(data.getJSONArray("drivers"))
    val orders = list(data.getJSONArray("orders"))
    val applications = mutableListOf<JSONObject>()
    private val sessions = mutableMapOf<String, JSONObject>()
    private val declined = mutableMapOf<Int, MutableSet<Int>>()
    private var queueSeq = 0

    fun start(port: Int, keystore: String = "stubs/panel.p12"): HttpsServer {
        val pass = "panelpass".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(keystore).inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, pass)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex ->
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val auth = (ex.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ")
            val reply = try {
                synchronized(this) { handle(ex.requestURI, auth, JSONObject(text.ifBlank { "{}" })) }
            } catch (e: Exception) {
                err("bad_request")
            }
            val code = when (reply.optString("error")) {
                "" -> 200
                "bad_login", "unauthorized" -> 401
                "not_found" -> 404
                "not_allowed", "not_pending" -> 409
                else -> 400
            }
            println("${ex.requestMethod} ${ex.requestURI} -> $code ${reply.optString("error")}")
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }

    private fun handle(uri: URI, auth: String, b: JSONObject): JSONObject {
        val path = uri.path
        val q = (uri.query ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        when (path) {
            "/api/login" -> {
                val d = drivers.find { it.getString("phone") == b.optString("phone") && it.getString("password") == b.optString("password") }
                    ?: return err("bad_login")
                val token = UUID.randomUUID().toString()
                sessions[token] = d
                return ok().put("token", token)
            }
            "/api/driver/register" -> return saveApplication(b, JSONObject().put("token", UUID.randomUUID().toString()))
            "/api/driver/application/update", "/api/driver/application/withdraw", "/api/driver/application" -> {
                val app = applications.find { it.getString("token") == b.optString("token", auth) } ?: return err("not_found")
                if (path == "/api/driver/application") return ok().put("application", shown(app))
                if (app.getString("status") != "pending") return err("not_pending")
                if (path.endsWith("withdraw")) return ok().put("application", shown(app.put("status", "withdrawn")))
                return saveApplication(b, app)
            }
        }
        val me = sessions[auth] ?: return err("unauthorized")
        val myId = me.getInt("id")
        when (path) {
            "/api/me" -> return ok().put("user", JSONObject().put("id", myId).put("name", me.getString("name"))
                .put("phone", me.getString("phone")).put("driver", JSONObject(me, arrayOf("car_model", "car_number", "car_color"))))
            "/api/driver/profile" -> {
                val problem = fieldsProblem(b, me) ?: when {
                    !b.has("new_password") -> null
                    b.optString("old_password") != me.getString("password") -> "bad_old"
                    weak(b.optString("new_password")) -> "bad_password"
                    else -> null
                }
                if (problem != null) return err(problem)
                for (k in FIELDS) me.put(k, b.getString(k))
                if (b.has("new_password")) me.put("password", b.getString("new_password"))
                return ok()
            }
            "/api/driver/earnings" -> {
                val done = orders.filter {
                    it.getString("status") == "done" && it.getInt("driver") == myId &&
                        it.getString("done_date") >= q["from"].orEmpty() && it.getString("done_date") <= q["to"].orEmpty()
                }
                return ok().put("count", done.size).put("sum", done.sumOf { it.getInt("price") })
            }
            "/api/push/register" -> {
                me.put("push", JSONObject(b, arrayOf("token", "provider", "device_id")))
                return ok()
            }
            "/api/orders" -> {
                val seen = orders.mapNotNull { shown(it, myId) }.filter { q["status"] == null || it.getString("status") == q["status"] }
                return ok().put("orders", JSONArray(seen))
            }
        }
        val (id, action) = Regex("/api/orders/(\\d+)/(\\w+)").matchEntire(path)?.destructured ?: return err("not_found")
        val o = orders.find { it.getInt("id") == id.toInt() } ?: return err("not_found")
        val status = o.getString("status")
        val mine = o.optInt("driver") == myId
        val offered = shown(o, myId)?.getString("status") == "offered"
        when {
            action == "queue" && offered -> {
                val busy = orders.any { it.getString("status") == "active" && it.optInt("driver") == myId }
                o.put("status", if (busy) "queued" else "active").put("driver", myId).put("queued_at", ++queueSeq)
            }
            action == "decline" && offered -> declined.getOrPut(o.getInt("id")) { mutableSetOf() }.add(myId)
            action == "unqueue" && status == "queued" && mine -> o.put("status", "new").put("driver", 0)
            action == "prebook" && status == "preorder" && o.optInt("driver") == 0 -> o.put("driver", myId)
            action == "unprebook" && status == "preorder" && mine -> o.put("driver", 0)
            action == "complete" && status == "active" && mine -> {
                o.put("status", "done").put("done_date", LocalDate.now(ZoneId.of("Europe/Moscow")).toString())
                orders.filter { it.getString("status") == "queued" && it.optInt("driver") == myId }
                    .minByOrNull { it.getInt("queued_at") }?.put("status", "active")
            }
            action == "rate" && status == "done" && mine ->
                o.put("rating", JSONObject(b, arrayOf("rating", "comment", "problem")))
            else -> return err("not_allowed")
        }
        return ok()
    }

    /** What a driver may see of an order, or null: offers he hasn't declined, his own, free or held pre-orders. */
    private fun shown(o: JSONObject, me: Int): JSONObject? {
        val driver = o.optInt("driver")
        val kind = when (o.getString("status")) {
            "new" -> if (me in declined[o.getInt("id")].orEmpty()) return null else "offered"
            "queued", "active" -> if (driver == me) o.getString("status") else return null
            "preorder" -> if (driver == 0 || driver == me) "preorder" else return null
            else -> return null
        }
        val v = JSONObject(o, arrayOf("id", "from_addr", "to_addr", "price", "at")).put("status", kind).put("mine", driver == me)
        return if (kind == "active") v.put("passenger_phone", o.getString("passenger_phone")) else v
    }

    private fun saveApplication(b: JSONObject, app: JSONObject): JSONObject {
        val isNew = !app.has("status")
        val problem = fieldsProblem(b, null) ?: when {
            isNew && b.optString("password").isEmpty() -> "missing_fields"
            b.has("password") && weak(b.getString("password")) -> "bad_password"
            applications.any { it !== app && it.getString("status") == "pending" && it.getString("phone") == b.getString("phone") } -> "application_exists"
            else -> null
        }
        if (problem != null) return err(problem)
        for (k in FIELDS) app.put(k, b.getString(k))
        if (b.has("password")) app.put("password", b.getString("password"))
        if (isNew) applications.add(app.put("status", "pending"))
        return ok().put("token", app.getString("token")).put("application", shown(app))
    }

    /** missing_fields, bad_phone or phone_busy (a driver other than self holds it), else null. */
    private fun fieldsProblem(b: JSONObject, self: JSONObject?): String? = when {
        FIELDS.any { b.optString(it).isBlank() } -> "missing_fields"
        !Regex("\\+7\\d{10}").matches(b.getString("phone")) -> "bad_phone"
        drivers.any { it !== self && it.getString("phone") == b.getString("phone") } -> "phone_busy"
        else -> null
    }

    private fun shown(app: JSONObject) = JSONObject(app, arrayOf("status", *FIELDS))

    companion object {
        val FIELDS = arrayOf("name", "phone", "car_model", "car_number", "car_color")

        /** The app's password rule (MainActivity.passwordProblem): 8 or more characters, a letter and a digit. */
        fun weak(p: String) = p.length < 8 || p.none { it.isLetter() } || p.none { it.isDigit() }

        private fun list(a: JSONArray) = MutableList(a.length()) { a.getJSONObject(it) }
        private fun ok() = JSONObject().put("ok", true)
        private fun err(code: String) = JSONObject().put("ok", false).put("error", code)
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8443
    PanelServer().start(port)
    println("panel stand-in on https://localhost:$port")
}
