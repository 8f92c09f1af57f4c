/*
 * The app's one Activity. It builds every screen in code: sign-in, the driver application form and
 * its status, and the main screen with orders, shift, earnings and profile. Network calls run
 * through bg, off the main thread, and their results come back through ui.
 */
package ru.ralverex.driver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every screen is rebuilt from scratch: page() replaces the whole content view, so each show* call
 * and each mainScreen drops the previous screen, while dialogs sit in their own windows above it.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * The server root used when prefs hold no "base_url"; tests set that key to point the app
         * elsewhere.
         */
        const val DEFAULT_BASE = BuildConfig.BASE_URL
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val GRAY = 0xFF3A3A3A.toInt()
        internal const val RED = 0xFFFF6B6B.toInt()

        /**
         * Saves the profile from its form, as EditDriverProfileAction does; the checkbox asks for a
         * password change, so only then are the password fields checked and sent.
         */
        @JvmStatic
        fun saveProfileClick(
            nameEdit: EditText, activity: MainActivity, phoneEdit: EditText, carModelEdit: EditText,
            carNumberEdit: EditText, carColorEdit: EditText, oldPassEdit: EditText, newPassEdit: EditText,
            errView: TextView, checkBox: CheckBox, flag: Boolean, saveButton: Button, dialog: AlertDialog, view: View
        ) {
            val payload = JSONObject()
            for ((k, e) in listOf("name" to nameEdit, "car_model" to carModelEdit, "car_number" to carNumberEdit, "car_color" to carColorEdit))
                payload.put(k, e.text.toString().trim())
            val p = activity.phoneFromText(phoneEdit.text.toString())
            val old = oldPassEdit.text.toString()
            val new1 = newPassEdit.text.toString()
            // The first failing rule wins: any empty field or an incomplete phone, then the
            // password rules, but only when the box is checked. The new password is tested only
            // against passwordProblem.
            errView.text = when {
                p.isEmpty() || payload.keys().asSequence().any { payload.getString(it).isEmpty() } -> "Заполните все поля"
                !checkBox.isChecked -> ""
                old.isEmpty() -> "Введите текущий пароль"
                else -> activity.passwordProblem(new1)
            }
            if (errView.text.isNotEmpty()) return
            payload.put("phone", p)
            if (checkBox.isChecked) payload.put("old_password", old).put("new_password", new1)
            // The button stays disabled until the reply is posted back, so the form cannot be sent
            // twice in flight.
            saveButton.isEnabled = false
            activity.bg {
                val resp = try {
                    // Any exception becomes a null reply, which falls to the generic error text
                    // below.
                    Api.post(activity.base, "/api/driver/profile", payload, activity.token)
                } catch (_: Exception) {
                    null
                }
                activity.ui.post {
                    saveButton.isEnabled = true
                    if (resp?.optBoolean("ok") == true) {
                        activity.cachedName = payload.getString("name")
                        // The saved sign-in phone follows the new one, so the login screen
                        // prefills the number that now works.
                        activity.prefs.edit().putString("login_saved", p).apply()
                        dialog.dismiss()
                        activity.toast("Профиль сохранён")
                        // refresh rebuilds the main screen, which shows the new name even if
                        // /api/me fails, because cachedName was set first.
                        activity.refresh()
                    } else errView.text = when (resp?.optString("error", "")) {
                        "phone_busy" -> "Телефон уже используется"
                        "bad_old" -> "Текущий пароль неверен"
                        "bad_password" -> "Новый пароль не соответствует требованиям"
                        else -> "Ошибка сохранения"
                    }
                }
            }
        }
    }

    /**
     * Bound to the main looper, so blocks posted from bg threads run where views may be touched.
     */
    val ui = Handler(Looper.getMainLooper())
    lateinit var prefs: SharedPreferences
    /**
     * Replaced in onCreate by prefs "base_url" when it is set.
     */
    var base = DEFAULT_BASE
    var token = ""
    /**
     * Bearer token of a submitted driver application. It is separate from the sign-in token and
     * used only for the application status call.
     */
    var appToken = ""
    /**
     * Outlives screen rebuilds: mainScreen overwrites it only when /api/me returns a user, so
     * after a network failure the last known name stays on screen.
     */
    var cachedName = ""
    /**
     * Lazy because getColor needs the Activity's resources, which are not ready while fields are
     * initialized.
     */
    internal val yellow by lazy { getColor(R.color.fortuna_yellow) }
    internal val black by lazy { getColor(R.color.fortuna_black) }
    internal val violet by lazy { getColor(R.color.fortuna_violet) }
    /**
     * Order matters: registrationForm treats index 1 as the phone and passes the values by
     * position. The status screen strips " *" from each hint to label the stored value.
     */
    private val appFields = listOf("name" to "ФИО *", "phone" to "Телефон *", "car_model" to "Марка автомобиля *",
        "car_number" to "Госномер *", "car_color" to "Цвет автомобиля *")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TLS setup runs before any call through Api, which applies Tls to every connection.
        Tls.ensure(this)
        prefs = getSharedPreferences("fortuna", MODE_PRIVATE)
        base = prefs.getString("base_url", null) ?: DEFAULT_BASE
        // An empty token means no session, which selects the sign-in screen below.
        token = prefs.getString("token", "")!!
        appToken = prefs.getString("driver_app_token", "")!!
        // From API 33 notifications need a runtime grant; the result is not checked here.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        if (token.isEmpty()) showLogin() else refresh()
    }

    override fun onResume() {
        super.onResume()
        // The flag is true only between onResume and onPause, so it tells whether this Activity is
        // in front.
        ShiftService.uiInForeground = true
    }

    override fun onPause() {
        ShiftService.uiInForeground = false
        super.onPause()
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Rounds to the nearest pixel: at density 2.0, dp(52) = (104 + 0.5).toInt() = 104; at 1.5,
     * dp(18) = 27.5 → 27.
     */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    fun field(hint: String): EditText = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
    }

    fun bigBtn(text: String, bg: Int, fg: Int, onClick: () -> Unit): Button = Button(this).apply {
        this.text = text
        isAllCaps = false
        setBackgroundColor(bg)
        setTextColor(fg)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(8) }
        setOnClickListener { onClick() }
    }

    /** Runs block on its own thread; it posts its results back through ui. */
    fun bg(block: () -> Unit) {
        // Only Exception is caught and logged; a block that throws before its ui.post leaves the
        // screen unchanged.
        Thread {
            try {
                block()
            } catch (e: Exception) {
                Log.w("bg", e)
            }
        }.start()
    }

    /** Formats the field as +7 (XXX) XXX-XX-XX while it is typed, pasted or set. */
    fun attachPhoneMask(e: EditText) {
        e.inputType = InputType.TYPE_CLASS_PHONE
        e.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // A "+7" prefix or an 11-digit number starting with 7 or 8 loses its leading
                // digit, leaving the ten national digits.
                var d = s.filter { it.isDigit() }
                if (s.startsWith("+7") || d.length == 11 && (d[0] == '7' || d[0] == '8')) d = d.drop(1)
                val seps = mapOf(3 to ") ", 6 to "-", 8 to "-")
                // Separators go before digit indexes 3, 6 and 8, and digits past ten are dropped:
                // "9005550011" becomes "+7 (900) 555-00-11".
                val masked = if (d.isEmpty()) "" else "+7 (" + d.take(10).mapIndexed { i, c -> (seps[i] ?: "") + c }.joinToString("")
                // replace fires this watcher again. The masked text then starts with "+7", so it
                // yields the same mask and the inequality ends the recursion.
                if (masked != s.toString()) s.replace(0, s.length, masked)
            }
        })
    }

    /** The phone as +7XXXXXXXXXX, or "" while it is incomplete. */
    fun phoneFromText(text: String): String {
        var d = text.filter { it.isDigit() }
        // For example "+7 (900) 555-00-11" has digits 79005550011; dropping the 7 leaves ten,
        // giving "+79005550011". "900" gives "".
        if (d.length == 11 && (d[0] == '7' || d[0] == '8')) d = d.drop(1)
        return if (d.length == 10) "+7$d" else ""
    }

    /** "" when the password passes the rule (8 or more characters, letters and digits), else the message. */
    fun passwordProblem(p: String): String =
        if (p.length < 8 || p.none { it.isLetter() } || p.none { it.isDigit() }) "Пароль: не короче 8 символов, буквы и цифры" else ""

    fun setPassVisible(e: EditText, shown: Boolean) {
        e.inputType = InputType.TYPE_CLASS_TEXT or
            if (shown) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    fun openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun dial(phone: String) = startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(12), dp(18), dp(12))
    }

    /**
     * Wraps the new column in a ScrollView and makes it the whole content view, discarding the
     * previous screen.
     */
    private fun page(): LinearLayout = column().also { setContentView(ScrollView(this).apply { addView(it) }) }

    private fun text(col: LinearLayout, s: CharSequence, size: Float = 15f, color: Int = WHITE): TextView =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(color)
            setPadding(0, dp(6), 0, 0)
            // Adds itself to col and returns the view, so callers can change the text later, as
            // the error and earnings lines do.
            col.addView(this)
        }

    private fun showLogin() {
        val col = page()
        text(col, "Фортуна Водитель", 26f, yellow)
        val phone = field("Телефон")
        attachPhoneMask(phone)
        // Prefilled with the last phone that signed in or was saved in the profile; the mask
        // reformats it.
        phone.setText(prefs.getString("login_saved", ""))
        val pass = field("Пароль")
        setPassVisible(pass, false)
        col.addView(phone)
        col.addView(pass)
        val err = text(col, "", 13f, RED)
        col.addView(bigBtn("Войти", yellow, black) {
            val p = phoneFromText(phone.text.toString())
            val pw = pass.text.toString()
            if (p.isEmpty() || pw.isEmpty()) err.text = "Введите телефон и пароль"
            else bg {
                val r = try {
                    // Sent without a token. Api reads the body on error statuses too, so a refusal
                    // arrives as a reply without ok, not as null.
                    Api.post(base, "/api/login", JSONObject().put("phone", p).put("password", pw))
                } catch (_: Exception) {
                    null
                }
                ui.post {
                    if (r?.optBoolean("ok") == true) {
                        token = r.getString("token")
                        prefs.edit().putString("token", token).putString("login_saved", p).apply()
                        refresh()
                    } else err.text = if (r == null) "Нет связи с сервером" else "Неверный телефон или пароль"
                }
            }
        })
        col.addView(bigBtn("Стать водителем", violet, WHITE) { registrationForm(false, null) })
        // Shown only when an application token is stored; the status call authenticates with it
        // instead of the driver token.
        if (appToken.isNotEmpty()) col.addView(bigBtn("Статус заявки", GRAY, WHITE) {
            bg {
                val r = try {
                    Api.get(base, "/api/driver/application", appToken)
                } catch (_: Exception) {
                    null
                }
                ui.post {
                    if (r?.optBoolean("ok") == true) showApplicationStatus(r.getJSONObject("application"))
                    else toast("Не удалось загрузить заявку")
                }
            }
        })
    }

    /** Loads the driver and his orders, then builds the main screen; a refused token returns to sign-in. */
    fun refresh() = bg {
        // The two GETs run one after the other on the same background thread, and the screen is
        // built once both have finished.
        val me = try {
            Api.get(base, "/api/me", token)
        } catch (_: Exception) {
            null
        }
        val list = try {
            Api.get(base, "/api/orders", token)
        } catch (_: Exception) {
            null
        }
        ui.post {
            // Only an "unauthorized" error drops the stored token and returns to sign-in. Any
            // other failure, including none at all, still builds the main screen.
            if (me?.optString("error") == "unauthorized") {
                token = ""
                prefs.edit().remove("token").apply()
                showLogin()
            } else mainScreen(me, list?.optJSONArray("orders"))
        }
    }

    private fun mainScreen(me: JSONObject?, orders: JSONArray?) {
        me?.optJSONObject("user")?.let { cachedName = it.optString("name") }
        val col = page()
        text(col, cachedName, 22f, yellow)
        if (me == null) text(col, "Нет связи с сервером", 13f, RED)
        // Read once when the screen is built, so the button's label and colours reflect the
        // service state at the last refresh.
        val online = ShiftService.running
        col.addView(bigBtn(if (online) "Уйти с линии" else "Выйти на линию", if (online) GRAY else yellow, if (online) WHITE else black) {
            val i = Intent(this, ShiftService::class.java)
            if (online) startService(i.setAction(ShiftService.ACTION_STOP)) else startForegroundService(i)
            refresh()
        })
        col.addView(bigBtn("Профиль", GRAY, WHITE) { bg(EditDriverProfileAction(this)) })
        val summary = text(col, "")
        // Today's earnings load into summary, and the period button later reuses the same view.
        loadEarnings(mskDate(), mskDate(), "Сегодня", summary)
        col.addView(bigBtn("Заработок за период", GRAY, WHITE) { pickDate(mskDate(), EarningsFromDateHandler(this, summary)) })
        text(col, if (orders == null || orders.length() == 0) "Заказов нет" else "Заказы", 18f)
        // When orders is null the range is empty, so the !! is reached only for a non-null array.
        for (i in 0 until (orders?.length() ?: 0)) orderCard(col, orders!!.getJSONObject(i))
    }

    private fun orderCard(col: LinearLayout, o: JSONObject) {
        val id = o.getInt("id")
        val card = column()
        card.setBackgroundColor(0xFF1E1E1E.toInt())
        card.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
        col.addView(card)
        val status = o.getString("status")
        val title = mapOf("offered" to "Новый заказ", "queued" to "В очереди", "preorder" to "Предзаказ", "active" to "Текущий заказ")
        // The order's time, when "at" is present, is appended as " на <at>".
        text(card, "${title[status]} #$id" + o.optString("at").let { if (it.isEmpty()) "" else " на $it" }, 13f, yellow)
        text(card, "${o.getString("from_addr")} → ${o.getString("to_addr")}\n${o.optInt("price")} ₽")
        when (status) {
            "offered" -> {
                card.addView(bigBtn("Взять заказ", yellow, black, QueueIt(this, id)))
                card.addView(bigBtn("Отказаться", GRAY, WHITE, Decline(this, id)))
            }
            "queued" -> card.addView(bigBtn("Убрать из очереди", GRAY, WHITE, Unqueue(this, id)))
            "preorder" -> card.addView(if (o.optBoolean("mine")) bigBtn("Отменить бронь", GRAY, WHITE, Unprebook(this, id))
                else bigBtn("Забронировать", violet, WHITE, Prebook(this, id)))
            "active" -> {
                // The phone is held in a Ref so Dial gets the same holder the card reads.
                val phone = Ref.ObjectRef<String>()
                phone.element = o.optString("passenger_phone")
                text(card, "Пассажир: ${phone.element}")
                card.addView(bigBtn("Позвонить пассажиру", violet, WHITE, Dial(this, phone)))
                // Rating is offered only after the panel accepts "complete".
                card.addView(bigBtn("Завершить заказ", yellow, black) { orderAction(id, "complete") { ratePassenger(id) } })
            }
        }
    }

    /**
     * POSTs an empty JSON body to /api/orders/<id>/<action>. It runs then only on ok, and
     * refreshes in both cases, so the list always reloads after a button.
     */
    private fun orderAction(id: Int, action: String, then: () -> Unit = {}) = bg {
        val r = try {
            Api.post(base, "/api/orders/$id/$action", JSONObject(), token)
        } catch (_: Exception) {
            null
        }
        ui.post {
            if (r?.optBoolean("ok") == true) then() else toast("Не удалось выполнить действие")
            refresh()
        }
    }

    fun decline(id: Int) = orderAction(id, "decline")
    fun queueIt(id: Int) = orderAction(id, "queue")
    fun unqueue(id: Int) = orderAction(id, "unqueue")
    fun prebook(id: Int) = orderAction(id, "prebook")
    fun unprebook(id: Int) = orderAction(id, "unprebook")

    private fun ratePassenger(oid: Int) {
        val chosen = Ref.IntRef()
        // Starts at five stars; the click listeners and RatePassenger share this holder and read
        // its current value.
        chosen.element = 5
        val col = column()
        val row = LinearLayout(this)
        col.addView(row)
        val stars = List(5) { TextView(this).apply { text = "★"; textSize = 34f; setPadding(dp(4), 0, dp(4), 0) } }
        // Stars with index below the choice turn yellow: tapping the third star (i = 2) sets 3 and
        // colours indexes 0 to 2.
        fun paint() = stars.forEachIndexed { i, v -> v.setTextColor(if (i < chosen.element) yellow else GRAY) }
        stars.forEachIndexed { i, v ->
            v.setOnClickListener { chosen.element = i + 1; paint() }
            row.addView(v)
        }
        paint()
        val comment = field("Комментарий")
        val problem = field("Проблема (если была)")
        col.addView(comment)
        col.addView(problem)
        AlertDialog.Builder(this).setTitle("Оцените пассажира").setView(col)
            .setPositiveButton("Отправить") { _, _ ->
                bg(RatePassenger(chosen, comment.text.toString().trim(), problem.text.toString().trim(), this, oid))
            }
            .setNegativeButton("Пропустить", null)
            .show()
    }

    /** Today in Moscow as yyyy-MM-dd. */
    fun mskDate(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Europe/Moscow") }.format(Date())

    fun pickDate(initial: String, onPicked: (String) -> Unit) {
        // Expects yyyy-MM-dd with three numeric parts; anything else throws here.
        val (y, m, d) = initial.split("-").map { it.toInt() }
        // DatePicker months run from 0: "2026-12-01" opens at month 11, and picking it returns mm
        // = 11, written back as "2026-12-01".
        DatePickerDialog(this, { _, yy, mm, dd -> onPicked(String.format(Locale.US, "%04d-%02d-%02d", yy, mm + 1, dd)) },
            y, m - 1, d).show()
    }

    fun loadEarnings(from: String, to: String, label: String, summary: TextView) = bg {
        val r = try {
            // The dates go into the query string as they are, in the yyyy-MM-dd form that mskDate
            // and pickDate produce.
            Api.get(base, "/api/driver/earnings?from=$from&to=$to", token)
        } catch (_: Exception) {
            null
        }
        ui.post {
            // Without ok, whether the call threw or was refused, the line shows the label with a
            // load-failure note.
            summary.text = if (r?.optBoolean("ok") == true) "$label: заказов ${r.optInt("count")}, ${r.optInt("sum")} ₽"
            else "$label: не удалось загрузить"
        }
    }

    fun showApplicationStatus(app: JSONObject) {
        val col = page()
        text(col, "Заявка водителя", 22f, yellow)
        val status = mapOf("pending" to "На рассмотрении", "approved" to "Одобрена", "rejected" to "Отклонена", "withdrawn" to "Отозвана")
        // Unknown status codes are shown raw rather than translated.
        text(col, "Статус: " + (status[app.optString("status")] ?: app.optString("status")))
        // One "label: value" line per application field, with " *" dropped from each hint.
        text(col, appFields.joinToString("\n") { (k, h) -> h.removeSuffix(" *") + ": " + app.optString(k) })
        col.addView(bigBtn("Изменить заявку", yellow, black) { registrationForm(true, app) })
        col.addView(bigBtn("Отозвать заявку", GRAY, WHITE) { bg(WithdrawStatus(this)) })
        col.addView(bigBtn("Назад", GRAY, WHITE) { showLogin() })
    }

    /** The driver application form, new or (editing) prefilled from app. */
    private fun registrationForm(editing: Boolean, app: JSONObject?) {
        val col = column()
        val fields = appFields.map { (_, hint) -> field(hint) }
        // Index 1 of appFields is the phone, so only that field gets the mask.
        attachPhoneMask(fields[1])
        appFields.forEachIndexed { i, (k, _) ->
            fields[i].setText(app?.optString(k))
            col.addView(fields[i])
        }
        val pass = field(if (editing) "Новый пароль (если меняете)" else "Пароль *")
        val pass2 = field("Повтор пароля")
        for (e in listOf(pass, pass2)) {
            setPassVisible(e, false)
            col.addView(e)
        }
        col.addView(bigBtn("Сгенерировать пароль", violet, WHITE) {
            // The alphabet leaves out l, o, I, O, 0 and 1.
            val abc = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            val rnd = SecureRandom()
            var p = ""
            // p starts empty, so at least one draw is made. Ten characters always meet the length
            // rule, so a redraw happens only when no letter or no digit was picked.
            while (passwordProblem(p).isNotEmpty()) p = String(CharArray(10) { abc[rnd.nextInt(abc.length)] })
            pass.setText(p)
            pass2.setText(p)
            setPassVisible(pass, true)
            setPassVisible(pass2, true)
        })
        col.addView(bigBtn("Показать / скрыть пароль", GRAY, WHITE, PassToggle(pass, this, pass2)))
        col.addView(bigBtn("Скопировать пароль", GRAY, WHITE, CopyPasswordAction(pass, this)))
        val consent = SpannableString("Отправляя заявку, вы принимаете условия работы и политику конфиденциальности")
        for ((words, path) in listOf("условия работы" to "/legal/terms", "политику конфиденциальности" to "/legal/privacy")) {
            // Both phrases occur in the consent text, so indexOf finds a real start for each span.
            val at = consent.indexOf(words)
            consent.setSpan(LegalLinkSpan(this, base + path), at, at + words.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text(col, consent, 13f).movementMethod = LinkMovementMethod.getInstance()
        val err = text(col, "", 13f, RED)
        // Both are lateinit because the submit lambda refers to the button itself and to the
        // dialog created after it. Lambdas run only on a click, when both are set.
        lateinit var dlg: AlertDialog
        lateinit var submit: Button
        submit = bigBtn(if (editing) "Сохранить заявку" else "Отправить заявку", yellow, black) {
            val v = fields.map { it.text.toString().trim() }
            val phone = phoneFromText(v[1])
            val p1 = pass.text.toString()
            // Checked in this order, the first failure shown. A password is required only for a
            // new application; while editing, two empty fields keep the old one, and any non-empty
            // one must match its repeat and meet the rule.
            err.text = when {
                v.any { it.isEmpty() } -> "Заполните все поля"
                phone.isEmpty() -> "Проверьте телефон"
                p1.isEmpty() && !editing -> "Придумайте пароль"
                p1 != pass2.text.toString() -> "Пароли не совпадают"
                p1.isNotEmpty() -> passwordProblem(p1)
                else -> ""
            }
            if (err.text.isEmpty()) {
                submit.isEnabled = false
                // Values are passed by position in appFields order, with the phone already
                // normalized to +7XXXXXXXXXX.
                bg(SubmitRegistration(v[0], phone, v[2], v[3], v[4], p1, editing, this, submit, err, dlg))
            }
        }
        col.addView(submit)
        // Withdrawing is offered only when editing an existing application.
        if (editing) col.addView(bigBtn("Отозвать заявку", GRAY, WHITE) { bg(WithdrawRegistration(this, dlg)) })
        dlg = AlertDialog.Builder(this).setTitle(if (editing) "Изменить заявку" else "Заявка водителя")
            .setView(ScrollView(this).apply { addView(col) })
            .setNegativeButton("Закрыть", null)
            .show()
    }
}
