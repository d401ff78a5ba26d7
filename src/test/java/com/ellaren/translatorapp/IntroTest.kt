/*
 * Drives IntroScreens under Robolectric with real drawing. The first test checks that there are
 * four pages, that Next moves to page 1 with the indicator's fill following, and that Next on the
 * last page leaves the intro. The second test checks that Skip leaves at once. Both verify the
 * exit through leavesToMain: MainActivity is the next started activity, the intro is finishing,
 * and splashFlag is false.
 */
package com.ellaren.translatorapp

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.drawToBitmap
import androidx.viewpager.widget.ViewPager
import com.ellaren.translatorapp.utils.SharedPreferences
import com.viewpagerindicator.CirclePageIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntroTest {

    private fun intro() = Robolectric.buildActivity(IntroScreens::class.java).setup().get()
    /**
     * Runs the main-thread work queued by clicks and page changes before the assertions read
     * state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun leavesToMain(intro: IntroScreens) {
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
        assertFalse(SharedPreferences(intro).splashFlag)
    }

    @Test
    fun nextPagesOnWithIndicatorAndLastPageOpensMain() {
        val intro = intro()
        val pager = intro.findViewById<ViewPager>(R.id.pager)
        val indicator = intro.findViewById<CirclePageIndicator>(R.id.indicator)
        assertEquals(4, pager.adapter!!.count)
        intro.findViewById<View>(R.id.idNext).performClick()
        idle()
        assertEquals(1, pager.currentItem)
        // A ViewPager holds neighbouring pages as children in no fixed order, so every child is
        // searched for the second page's title.
        assertTrue((0 until pager.childCount).any {
            pager.getChildAt(it).findViewById<TextView>(R.id.txt1Slide).text == "Voice Translation"
        })
        // the filled circle moved to the second page, in the fill colour the intro sets
        val bitmap = indicator.drawToBitmap()
        // With a density of 1, r is 5 px and x0 is (width - 45) / 2. The middle-row pixel at x0 +
        // 15 must carry the blue fill, and the one at x0 must be transparent.
        val r = 5 * intro.resources.displayMetrics.density
        val x0 = (bitmap.width - 9 * r) / 2
        val y = bitmap.height / 2
        assertEquals(intro.getColor(R.color.blue), bitmap.getPixel((x0 + 3 * r).toInt(), y))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(x0.toInt(), y))
        // a swipe to the last page reaches the intro through the indicator, so Next leaves
        pager.currentItem = 3
        intro.findViewById<View>(R.id.idNext).performClick()
        idle()
        leavesToMain(intro)
    }

    @Test
    fun skipOpensMain() {
        val intro = intro()
        intro.findViewById<View>(R.id.idSkip).performClick()
        idle()
        leavesToMain(intro)
    }
}
