/*
 * Robolectric tests for the about screen and the shared base UI classes. Each test builds its own
 * activity, so no test depends on another or on their order; the only things they share are the
 * application context and the exactly() helper. The tests check the about texts and the site
 * link's spans and intents. They also check that a BaseDialog outlives activity recreation and
 * that a parcelled Controller keeps its plain fields but loses its view. The rest covers how
 * PermissionView and LoadingView measure themselves, and how the base activity places content in
 * its frame.
 */
package com.dalnonia.ianygo.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Parcel
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import com.dalnonia.base.component.BaseFragmentVB
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.base.dialog.Controller
import com.dalnonia.base.widget.progress.LoadingView
import com.dalnonia.ianygo.App
import com.dalnonia.ianygo.R
import com.dalnonia.ianygo.common.view.PermissionView
import com.dalnonia.ianygo.databinding.ActivityAboutBinding
import com.dalnonia.ianygo.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutAndBaseTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Builds an EXACTLY MeasureSpec, so measure() gets a fixed size: exactly(100) asks for exactly
     * 100 px.
     */
    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    @Test
    fun aboutShowsItsLinesAndTheSiteLinkOpensTheAddress() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 1.0.6", about.binding.version.text.toString())
        assertEquals("Date: 2026-11-03", about.binding.date.text.toString())
        assertEquals(app.getString(R.string.ultfone_copyright), about.binding.copyright.text.toString())

        // The cast fails unless the text is Spanned. Each single() call below throws if there is
        // no matching span or more than one, so the text must carry exactly one colour span, one
        // underline running to its last character, and one clickable span.
        val site = about.binding.site.text as Spanned
        assertEquals("Website: example.com", site.toString())
        assertEquals(app.getColor(R.color.blue_4c), site.getSpans(0, site.length, ForegroundColorSpan::class.java).single().foregroundColor)
        assertEquals(site.length, site.getSpanEnd(site.getSpans(0, site.length, UnderlineSpan::class.java).single()))
        val link = site.getSpans(0, site.length, ClickableSpan::class.java).single()
        link.onClick(about.binding.site)
        // nextStartedActivity takes the intent that Robolectric recorded, so this checks that the
        // span click started a VIEW intent carrying the site address.
        val opened = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com", opened.dataString)
        // with no browser to open it, the tap is caught
        shadowOf(app).checkActivities(true)
        link.onClick(about.binding.site)

        about.binding.backBtn.performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun aControllerKeepsTheFieldsItParcels() {
        val controller = Controller().apply {
            layoutRes = 7; width = 300; height = 200; gravity = Gravity.BOTTOM; dimAmount = 0.3f
            tag = "tag"; cancelable = true; theme = 5; view = View(app)
        }
        // The Parcel must be rewound to position 0 after writing; otherwise createFromParcel would
        // read from the end and get nothing.
        val parcel = Parcel.obtain()
        controller.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = Controller.CREATOR.createFromParcel(parcel)!!
        assertEquals(listOf(7, 300, 200, Gravity.BOTTOM, 5), listOf(copy.layoutRes, copy.width, copy.height, copy.gravity, copy.theme))
        assertEquals(0.3f, copy.dimAmount)
        assertEquals("tag", copy.tag)
        assertTrue(copy.cancelable)
        // The view is not carried through the parcel, unlike the numbers, the tag and the flag
        // above.
        assertNull(copy.view)
    }

    @Test
    fun aBaseDialogShowsItsViewAndComesBackAfterRecreation() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup()
        val view = TextView(activity.get())
        val dialog = BaseDialog.Builder(activity.get()).setView(view).setCancelable(false).build().show()
        // Runs the pending fragment transaction so that the dialog and its window exist before
        // they are inspected.
        idleMain()
        val window = dialog.dialog!!.window!!
        assertTrue(dialog.dialog!!.isShowing)
        // The given view's root being the dialog window's decor view shows that setView put it
        // into this dialog.
        assertSame(window.decorView, view.rootView)
        assertFalse(dialog.isCancelable)
        // Only the view and cancelable were set, so centre gravity and 0.5 dim are what the
        // builder falls back to.
        assertEquals(Gravity.CENTER, window.attributes.gravity)
        assertEquals(0.5f, window.attributes.dimAmount)

        // After recreation, the fragment manager must hand back the dialog under the tag
        // "XmDialog", still showing the same view instance and still not cancelable.
        activity.recreate()
        idleMain()
        val restored = activity.get().supportFragmentManager.findFragmentByTag("XmDialog") as BaseDialog
        assertTrue(restored.dialog!!.isShowing)
        assertSame(restored.dialog!!.window!!.decorView, view.rootView)
        assertFalse(restored.isCancelable)
    }

    /**
     * Gives BaseFragmentVB a concrete binding type, so the test can check that the fragment's view
     * is the binding's root.
     */
    class AboutFragment : BaseFragmentVB<ActivityAboutBinding>()

    @Test
    fun aBaseFragmentVBGetsItsBinding() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val fragment = AboutFragment()
        /**
         * commitNow runs the transaction at once, so the fragment's view exists for the assertion
         * that follows.
         */
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertSame(fragment.view, fragment.binding.root)
    }

    /**
     * Passes the size attributes as strings through Robolectric's attribute set, on a context
     * wrapped in the app theme.
     */
    private fun permissionView(oldWidth: String, oldHeight: String, fixHeight: String) = PermissionView(
        ContextThemeWrapper(app, R.style.AppTheme),
        Robolectric.buildAttributeSet().addAttribute(R.attr.oldWidth, oldWidth)
            .addAttribute(R.attr.oldHeight, oldHeight).addAttribute(R.attr.fixHeight, fixHeight).build()
    )

    @Test
    fun aPermissionViewFitsTheScreenKeepingItsAspectRatio() {
        // the screen is 320 x 470 px
        val tall = permissionView("100", "200", "100")
        // Although 400 px of height is offered, the view measures 100 x 200, which keeps the 1:2
        // ratio of oldWidth to oldHeight.
        tall.measure(exactly(100), exactly(400))
        assertEquals(100 to 200, tall.measuredWidth to tall.measuredHeight)

        val wide = permissionView("100", "200", "0")
        wide.layoutParams = ViewGroup.MarginLayoutParams(0, 0).apply { marginStart = 10; marginEnd = 10 }
        // The expected 300 is the 320 px screen width minus the two 10 px margins, and 600 keeps
        // the 1:2 ratio. The offered 1000 and 0 do not decide the size.
        wide.measure(exactly(1000), exactly(0))
        assertEquals(300 to 600, wide.measuredWidth to wide.measuredHeight)
    }

    @Test
    fun aBaseActivityPutsEachContentIntoItsFrame() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val frame = about.findViewById<FrameLayout>(R.id.view_content)!!
        assertSame(frame, about.binding.root.parent)
        // Setting content again replaces the frame's child instead of adding a second one: the
        // frame stays the same and holds one child. The overload that takes a view and
        // LayoutParams also places the view in that frame.
        about.setContentView(R.layout.activity_about)
        assertSame(frame, about.findViewById<View>(R.id.view_content))
        assertEquals(1, frame.childCount)
        val view = View(about)
        about.setContentView(view, ViewGroup.LayoutParams(10, 10))
        assertSame(frame, view.parent)
    }

    @Test
    fun aLoadingViewSizesItsSpokesFromItsWidthAndStopsOnceDetached() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val view = LoadingView(about)
        view.measure(exactly(100), exactly(100))
        // Reads private fields by reflection, so renaming radius, innerRadius or animator breaks
        // this test only when it runs, not when it compiles.
        fun field(name: String) = LoadingView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)
        // For a 100 px square, the expected radius is 42 and the inner radius 28; these numbers
        // must follow any change to how the sizes derive from the width.
        assertEquals(42, field("radius"))
        assertEquals(28, field("innerRadius"))

        about.setContentView(view)
        view.startAnimation()
        val animator = field("animator") as ValueAnimator
        assertTrue(animator.isStarted)
        about.setContentView(View(about))
        assertFalse(animator.isStarted)
    }
}
