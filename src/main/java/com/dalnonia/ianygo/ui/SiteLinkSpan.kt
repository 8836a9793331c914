/*
 * Opens link in a viewing app through an ACTION_VIEW intent started from the About activity when
 * the span is tapped; any exception is printed.
 */
package com.dalnonia.ianygo.ui

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

class SiteLinkSpan(private val link: String, private val activity: AboutActivity) :
    ClickableSpan() {
    override fun onClick(v: View) {
        try {
            val intent = Intent("android.intent.action.VIEW", Uri.parse(link))
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
