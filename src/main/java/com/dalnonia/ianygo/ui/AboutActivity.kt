/*
 * Fills the About screen's view-bound text fields and turns the site line into a tappable, blue,
 * underlined link. The link label and URL come from SiteLinks, which is loaded with this activity
 * before either is read. Taps on the link are handled by SiteLinkSpan.
 */
package com.dalnonia.ianygo.ui

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import com.dalnonia.base.component.BaseActivityVB
import com.dalnonia.ianygo.databinding.ActivityAboutBinding
import com.dalnonia.ianygo.R
import unnamed.SiteLinks

class AboutActivity : BaseActivityVB<ActivityAboutBinding>() {

    fun setupViews() {
        binding.version.text = String.format(resources.getString(R.string.version), "1.0.6")
        binding.date.text = String.format(resources.getString(R.string.date), "2026-11-03")
        binding.backBtn.setOnClickListener {
            onBackPressed()
        }
        // The spans below are laid over a copy of the TextView's formatted text, which is then
        // written back, so all three cover the full label.
        val builder = SpannableStringBuilder()
        val link: String
        SiteLinks.apply {
            load(this@AboutActivity)
            val siteText = siteName()
            link = siteUrl()
            binding.site.apply {
                // LinkMovementMethod routes touches to the ClickableSpan, without which the link
                // would not respond; the transparent highlight hides the tap flash.
                movementMethod = LinkMovementMethod.getInstance()
                highlightColor = Color.TRANSPARENT
                text = getString(R.string.site, siteText)
            }
        }
        builder.append(binding.site.text)
        builder.setSpan(
            SiteLinkSpan(link, this),
            0,
            binding.site.text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(binding.site.resources.getColor(R.color.blue_4c)),
            0,
            binding.site.text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(UnderlineSpan(), 0, binding.site.text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.site.text = builder

        binding.copyright.text = getString(R.string.ultfone_copyright)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

}
