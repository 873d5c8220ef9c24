/*
 * Checks with Robolectric that the launcher intent names SplashActivity and that the start button
 * first appears between 4900 and 5000 ms of main-looper time. It also checks that the privacy text
 * opens the policy page as a VIEW intent and that the start button opens VpnActivity and finishes
 * the splash. Time only moves when idleFor advances the paused main looper, so the test does no
 * real waiting.
 */
package com.zentetro.fast.supervpn.proxyapp

import android.content.Intent
import android.os.Looper
import android.view.View
import com.zentetro.fast.supervpn.proxyapp.view.activites.SplashActivity
import com.zentetro.fast.supervpn.proxyapp.view.activites.VpnActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun startButtonShowsAfterDelayAndOpensVpnScreen() {
        val app = RuntimeEnvironment.getApplication()
        // This needs the manifest to declare a launcher entry; otherwise the !! throws.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val start = splash.findViewById<View>(R.id.getStartedBtn)!!
        // The 4900 ms and 100 ms steps bracket the switch: the button is still invisible at 4900
        // and visible by 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(View.INVISIBLE, start.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, start.visibility)

        splash.findViewById<View>(R.id.privacy)!!.performClick()
        val privacy = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://privacy-policy.example/home", privacy.dataString)

        // nextStartedActivity takes intents from a queue, and the privacy intent was already
        // taken, so the next one is the intent the start button fires.
        start.performClick()
        assertEquals(VpnActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
