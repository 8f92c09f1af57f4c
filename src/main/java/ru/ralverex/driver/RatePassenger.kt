/*
 * Posts the driver's rating of a passenger for order oid, authorized with the driver token, then
 * thanks the user on the main thread.
 */
package ru.ralverex.driver

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class RatePassenger(
    private val chosen: Ref.IntRef,
    private val text: String,
    private val problem: String,
    private val activity: MainActivity,
    private val oid: Int
) : () -> Unit {
    override fun invoke() {
        // The star value is read from the shared IntRef at call time, so the latest choice is
        // sent.
        val body = JSONObject().put("rating", chosen.element).put("comment", text)
        if (problem.isNotEmpty()) body.put("problem", problem)
        // The reply is not checked, and the thanks toast follows any post call that returns
        // normally.
        Api.post(activity.base, "/api/orders/$oid/rate", body, activity.token)
        activity.ui.post { activity.toast("Спасибо за оценку!") }
    }
}
