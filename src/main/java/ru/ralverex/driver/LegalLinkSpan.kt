/*
 * A clickable text span that opens its url through activity.openUrl and draws as underlined violet
 * text, applied on top of the default link styling.
 */
package ru.ralverex.driver

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LegalLinkSpan internal constructor(
    private val activity: MainActivity,
    private val url: String
) : ClickableSpan() {
    override fun onClick(widget: View) {
        activity.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = activity.violet
        ds.isUnderlineText = true
    }
}
