/*
 * Once a start date is picked, opens a second picker preset to activity.mskDate() and loads
 * earnings for the chosen range into summary.
 */
package ru.ralverex.driver

import android.widget.TextView

/**
 * Выбрав начало периода, спрашивает конец ОТДЕЛЬНЫМ окном
 * (по умолчанию предлагается сегодняшняя дата).
 */
internal class EarningsFromDateHandler(
    private val activity: MainActivity,
    private val summary: TextView
) : (String) -> Unit {
    override fun invoke(from: String) {
        val today = activity.mskDate()
        activity.pickDate(today) { to ->
            val ok = to >= from
            activity.loadEarnings(if (ok) from else to, if (ok) to else from,
                if (ok) "$from — $to" else "$to — $from", summary)
        }
    }
}
