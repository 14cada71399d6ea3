/*
 * Checks on Robolectric that OnexGameDemoButton starts with the disabled image, swaps images as
 * demo mode is switched, and fades to half alpha while disabled. Images are compared by the
 * resource id that the drawable's shadow records as its source.
 */
package org.galtalin.core.presentation.demo_mode

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.fastpari.client.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnexGameDemoButtonTest {
    @Test
    fun showsTheImageOfItsStateAndFadesWhenDisabled() {
        val button = OnexGameDemoButton(RuntimeEnvironment.getApplication(), null)
        assertEquals(R.drawable.demo_mode_disabled, shadowOf(button.drawable).createdFromResId)
        button.setDemoModeEnabled(true)
        assertEquals(R.drawable.demo_mode_enabled, shadowOf(button.drawable).createdFromResId)
        button.setDemoModeEnabled(false)
        assertEquals(R.drawable.demo_mode_disabled, shadowOf(button.drawable).createdFromResId)

        // The button is first placed in a started activity. After each change the main looper is
        // idled for a second, so any posted or animated alpha change finishes before alpha is
        // read.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(button)
        button.isEnabled = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0.5f, button.alpha)
        button.isEnabled = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, button.alpha)
    }
}
