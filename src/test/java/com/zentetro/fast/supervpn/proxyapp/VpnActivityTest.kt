/*
 * Runs Robolectric tests of VpnActivity against the vpngate list server and OpenVPNService, which
 * only reports states. Before each test the list server starts on a free port and is set as the
 * HTTP proxy, so an http list request is answered with its three-server CSV. After each test it
 * stops and the reported status is cleared. The helpers launch the activity and wait for the list
 * load, open the picker, and feed picker and consent results back. Other helpers read texts, flags
 * and visibilities.
 */
package com.zentetro.fast.supervpn.proxyapp

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.sun.net.httpserver.HttpServer
import com.zentetro.fast.supervpn.proxyapp.db.DbHelper
import com.zentetro.fast.supervpn.proxyapp.model.Server
import com.zentetro.fast.supervpn.proxyapp.view.activites.ChangeServerActivity
import com.zentetro.fast.supervpn.proxyapp.view.activites.SetingActivity
import com.zentetro.fast.supervpn.proxyapp.view.activites.VpnActivity
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VpnActivityTest {
    private lateinit var listServer: HttpServer

    @Before
    fun proxyToListServer() {
        // Port 0 lets the system pick a free port, which is then read back from
        // listServer.address.
        listServer = vpngate.start(0)
        // These JVM-wide properties route http URLs through the default proxy selector, whatever
        // host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", listServer.address.port.toString())
    }

    @After
    fun stopListServerAndTunnel() {
        listServer.stop(0)
        // status is static in OpenVPNService's companion, so without this reset a CONNECTED state
        // would carry into the next test.
        OpenVPNService.setDefaultStatus()
    }

    private fun launch(): VpnActivity {
        val activity = Robolectric.buildActivity(VpnActivity::class.java).setup().get()
        // A single idle() only drains the main looper, so the loop sleeps 20 ms and idles again.
        // This gives a load finishing on another thread time to post back and close the dialog. It
        // stops after 10 s, and the assertion then fails a load that hung.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.progressDialog!!.isShowing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(activity.progressDialog!!.isShowing)
        return activity
    }

    private fun openPicker(activity: VpnActivity): Intent {
        activity.findViewById<View>(R.id.btn_slect_contry)!!.performClick()
        // Taking the request off the queue yields the intent that receiveResult needs to match the
        // result to its request.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ChangeServerActivity::class.java.name, intent.component!!.className)
        return intent
    }

    private fun pick(activity: VpnActivity, server: Server) {
        // This skips the picker screen and gives the activity the same "serverextra" result that
        // ChangeServerActivity returns.
        shadowOf(activity).receiveResult(openPicker(activity), Activity.RESULT_OK, Intent().putExtra("serverextra", server))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answerConsent(activity: VpnActivity, resultCode: Int) {
        // After a pick with a network up, the next request for a result is expected to be the VPN
        // consent. RESULT_OK grants it and RESULT_CANCELED refuses it.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    /**
     * Formats the next started intent as its action, a space, then its data URI, or "null" for a
     * part that is missing.
     */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity.let { "${it.action} ${it.dataString}" }

    private fun flag(activity: Activity) =
        shadowOf(activity.findViewById<ImageView>(R.id.imageView3)!!.drawable).createdFromResId

    private fun visibility(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.visibility

    /**
     * Each config has a "remote " line, so OpenVpnApi.startVpn accepts it and reports CONNECTED.
     */
    private val japan = Server("Japan", "JP", "198.51.100.17", "client\nremote 198.51.100.17 1194\n")
    private val unitedStates = Server("United States", "US", "192.0.2.88", "client\nremote 192.0.2.88 1194\n")

    @Test
    fun pickedServerFromTheListIsShown() {
        val activity = launch()
        val pickIntent = openPicker(activity)
        val picker = Robolectric.buildActivity(ChangeServerActivity::class.java, pickIntent).setup().get()
        val list = picker.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView
        // These three rows are the three relays the list server returns, in CSV order, so child 1
        // is the United States row.
        assertEquals(3, list.adapter!!.itemCount)
        list.getChildAt(1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The picker's own result intent is handed back, so the Server arrives as the picker built
        // it.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("United States", text(activity, R.id.name))
        assertEquals("192.0.2.88", text(activity, R.id.ip_adress))
    }

    @Test
    fun failedRequestKeepsTheStoredList() {
        // A one-server list is stored first so the test can show that a failed fetch does not
        // overwrite it.
        DbHelper.getInstance(RuntimeEnvironment.getApplication()).replaceAll(listOf(japan))
        // The socket is bound and then closed at once, so nothing listens on that port and the
        // proxied request fails.
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        launch()
        assertEquals("Servers could not be loaded", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(japan), DbHelper.getInstance(RuntimeEnvironment.getApplication()).all)
    }

    @Test
    fun connectShowsStatusTimeAndTrafficThenDisconnects() {
        val activity = launch()
        pick(activity, unitedStates)
        // Granting consent leads to startVpn reporting CONNECTED. The local broadcast is posted to
        // the main looper and delivered by the idle() in answerConsent.
        answerConsent(activity, Activity.RESULT_OK)
        assertEquals("Connected", text(activity, R.id.status))
        // These values are the fixed duration and traffic extras that OpenVPNService.report puts
        // in every broadcast.
        assertEquals("00:00:00", text(activity, R.id.time))
        assertEquals("0 B", text(activity, R.id.download))
        assertEquals("0 B", text(activity, R.id.upload))
        assertEquals(View.VISIBLE, visibility(activity, R.id.main))
        assertEquals(View.GONE, visibility(activity, R.id.btn_cont))
        assertEquals(R.drawable.us, flag(activity))

        // OpenVPNThread.stop reports DISCONNECTED, and idle() delivers that broadcast before the
        // checks.
        activity.findViewById<View>(R.id.textView4)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Disconnected", text(activity, R.id.status))
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_cont))
        assertEquals(View.GONE, visibility(activity, R.id.textView4))
        assertEquals(R.drawable.ic_server_flag_icon, flag(activity))
        assertEquals("Select Country", text(activity, R.id.name))
    }

    @Test
    fun noNetworkDoesNotConnect() {
        val activity = launch()
        // With no active network, activeNetworkInfo?.isConnected is null, so
        // CheckInternetConnection.netCheck returns false.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        pick(activity, japan)
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast())
        // The status still shows its first text, so no connection was tried.
        assertEquals("Connection status", text(activity, R.id.status))
    }

    @Test
    fun refusedConsentDoesNotConnect() {
        val activity = launch()
        pick(activity, japan)
        answerConsent(activity, Activity.RESULT_CANCELED)
        assertEquals("For a successful VPN connection, permission must be granted.", ShadowToast.getTextOfLatestToast())
        assertEquals("Connection status", text(activity, R.id.status))
        // After a refusal, the connect button still leads back to the picker.
        activity.findViewById<View>(R.id.btn_cont)!!.performClick()
        assertEquals(ChangeServerActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun drawerSharesRatesAndOpensPolicy() {
        val activity = launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        activity.findViewById<View>(R.id.imageView2)!!.performClick()
        // DrawerLayout slides by settling in computeScroll, and no frames run here, so 20 steps of
        // 50 ms each advance the slide by 1000 ms in all.
        repeat(20) { // frames of the opening slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val menu = activity.findViewById<NavigationView>(R.id.navigation_view)!!.menu
        // performIdentifierAction runs the item as a tap would, so the drawer's selection listener
        // handles it.
        menu.performIdentifierAction(R.id.first, 0)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.share_msg) + "\nhttps://play.google.com/store/apps/details?id=com.example.apptwo",
            share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Share app", ShadowToast.getTextOfLatestToast())
        // Each call to opened takes the next started intent, so each check sees only the intent
        // the item just before it fired.
        menu.performIdentifierAction(R.id.second, 0)
        assertEquals("android.intent.action.VIEW market://details?id=com.example.appone", opened(activity))
        menu.performIdentifierAction(R.id.third, 0)
        assertEquals("android.intent.action.VIEW https://policy.example/home", opened(activity))
    }

    @Test
    fun settingsFromDrawerShowAboutAndOpenLinks() {
        val activity = launch()
        activity.findViewById<NavigationView>(R.id.navigation_view)!!.menu.performIdentifierAction(R.id.fourth, 0)
        // The settings screen is built from the intent the fourth drawer item started.
        val settings = Robolectric.buildActivity(SetingActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The first child of the content frame is the settings layout root. Its children 0, 1 and
        // 2 are expected to be the about, policy and rate buttons.
        val buttons = settings.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        buttons.getChildAt(0).performClick()
        val about = ShadowDialog.getLatestDialog()
        assertTrue(about.isShowing)
        // bt_close inside the about dialog is expected to dismiss it.
        about.findViewById<View>(R.id.bt_close)!!.performClick()
        assertFalse(about.isShowing)
        buttons.getChildAt(1).performClick()
        assertEquals("android.intent.action.VIEW https://policy.example/home", opened(settings))
        buttons.getChildAt(2).performClick()
        assertEquals("android.intent.action.VIEW market://details?id=com.example.appone", opened(settings))
    }
}
