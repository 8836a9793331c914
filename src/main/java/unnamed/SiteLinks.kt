package unnamed

import android.content.Context

/**
 * The site's name and address, read from string resources by [load].
 */
object SiteLinks {
    private var name = ""
    private var url = ""

    fun load(context: Context) {
        name = context.getString(R.string.site_name)
        url = context.getString(R.string.site_url)
    }

    fun siteName(): String = name

    fun siteUrl(): String = url
}
