/*
 * Checks where the splash screen leads: to the intro screens on first launch, and to MainActivity
 * once the splash flag is cleared.
 */
package com.ellaren.translatorapp

import android.os.Looper
import com.ellaren.translatorapp.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun nextAfterSplash(): String? {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // Two seconds of simulated time let the splash's delayed start run; the result is null
        // when nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun firstLaunchOpensIntroThenLaterLaunchesOpenMain() {
        assertEquals(IntroScreens::class.java.name, nextAfterSplash())
        SharedPreferences(RuntimeEnvironment.getApplication()).setSplashFlag(false)
        assertEquals(MainActivity::class.java.name, nextAfterSplash())
    }
}
