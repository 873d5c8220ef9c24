/*
 * Main VPN screen: it downloads a server list over HTTP into a local database, lets the user pick
 * a server in ChangeServerActivity, asks for VPN permission, then starts OpenVPN with that
 * server's config and mirrors the tunnel state in its views. The usual path runs from the connect
 * or country button through getServerResult, then prepareVpn, then vpnResult when permission is
 * still needed, and on to startVpn. State comes back through local "connectionState" broadcasts,
 * which go to broadcastReceiver, then setStatus, then status, and finally to onConnectionDone or
 * onDisconnectDone. The vpnStart and isServerSelected flags are shared by all these paths and
 * decide what each button press does.
 */
package com.zentetro.fast.supervpn.proxyapp.view.activites

import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.RemoteException
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.badoo.mobile.util.WeakHandler
import com.zentetro.fast.supervpn.proxyapp.CheckInternetConnection
import com.zentetro.fast.supervpn.proxyapp.R
import com.zentetro.fast.supervpn.proxyapp.SharedPreference
import com.zentetro.fast.supervpn.proxyapp.adapter.ServerAdapter
import com.zentetro.fast.supervpn.proxyapp.db.DbHelper
import com.zentetro.fast.supervpn.proxyapp.model.Server
import com.zentetro.fast.supervpn.proxyapp.utils.toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.skyfishjy.library.RippleBackground

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Views are looked up in onCreate and held as nullable fields, so most UI updates use safe calls
 * and quietly do nothing when an id is missing from the layout.
 */
class VpnActivity : AppCompatActivity() {
    var btnConect: ConstraintLayout? = null
    var connect: ConstraintLayout? = null
    var btn_slect_contry: ConstraintLayout? = null
    var ripple: RippleBackground? = null
    var ip_adress: TextView? = null
    var imageView2: ImageView? = null
    var Cstatus: TextView? = null
    var name: TextView? = null
    var time: TextView? = null
    var upload: TextView? = null
    var download: TextView? = null
    var imageView3: ImageView? = null
    var main: ConstraintLayout? = null
    var recyclerView: RecyclerView? = null
    var power: ImageView? = null
    var textView4: TextView? = null
    var drawer_layout: DrawerLayout? = null
    var navigation_view: NavigationView? = null
    var frameLayout: FrameLayout? = null
    var progressDialog: ProgressDialog? = null
    private var vpnService: OpenVPNService? = null
    private var vpnThread: OpenVPNThread? = null
    private var isServerSelected = false
    /**
     * Set true by startVpn, by a CONNECTED state and by getServerResult's path into prepareVpn;
     * set false by stopVpn and by a DISCONNECTED state. prepareVpn and the button listeners branch
     * on it.
     */
    private var vpnStart = false
    /**
     * One client serves the single server-list request, which onCreate builds on first use.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient()
    private var request: Request? = null
    /**
     * Kept so onDestroy can cancel the download; onFailure checks isCanceled and returns early
     * after that.
     */
    private var mCall: Call? = null
    private var sharedPreference: SharedPreference? = null
    private var sharedPreference1: SharedPreference? = null
    var progress_bar: ProgressBar? = null
    var bottomSheetDialog: BottomSheetDialog? = null
    private var adView: LinearLayout? = null
    private var infoAlertDialog: Dialog? = null
     var swipe_refresh: SwipeRefreshLayout? = null

    private var handler: WeakHandler? = null
    private var connection: CheckInternetConnection? = null
    var spname: String? = null

    var ip: String? = null
    var dip: String? = null
    private var dbHelper: DbHelper? = null
    private var sharedPreference2: SharedPreference? = null
    /**
     * Filled by addAll from dbHelper.all in the connect listeners and in onResume; nothing in this
     * class clears it.
     */
    val servers: MutableList<Server> = ArrayList()
    var dspname: String? = null
    private var serverAdapter: ServerAdapter? = null
    var pos: Int? = null
    /**
     * Set only from a picker result; startVpn reads its config text and short country code, and
     * passes nulls while it is still unset.
     */
    private var globalServer: Server? = null
    var defaultSharedPreferences: SharedPreferences? = null
    var flag: String? = null

    /**
     * Launched by prepareVpn only when VpnService.prepare returns an intent, meaning the user must
     * still grant VPN permission; granting it continues straight into startVpn.
     */
    private val vpnResult = this.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startVpn()
        } else {
             toast(this, "For a successful VPN connection, permission must be granted.")
        }
    }
    /**
     * Handles the server picked in ChangeServerActivity. The country name and IP are saved under
     * "name" and "ips" so onCreate can show them again, and the connection attempt starts right
     * away unless a VPN is already up.
     */
    private val getServerResult = this.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // A RESULT_OK without the "serverextra" parcelable makes this !! throw.
            val server: Server = data?.getParcelableExtra("serverextra")!!
            this.globalServer = server
            // commit writes synchronously, so the values are on disk before prepareVpn runs.
            defaultSharedPreferences!!.edit().putString("name", server.countryLong).commit()
            defaultSharedPreferences!!.edit().putString("ips", server.ipAddress).commit()
            spname = server.countryLong
            name?.text= spname
            ip_adress?.text =server.ipAddress
            isServerSelected = true
            if (!vpnStart) {
                prepareVpn()
            } else {
                toast(this, "Unable to connect the VPN")
            }
        }

    }

    /**
     * Each part runs in its own try block, so a failure while applying the state does not stop the
     * timer and traffic update.
     */
    var broadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                setStatus(intent.getStringExtra("state"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // Missing extras fall back to zero-like text, so a broadcast with only a state
                // shows "00:00:00" and "0.0".
                val duration = intent.getStringExtra("duration") ?: "00:00:00"
                val lastPacketReceive = intent.getStringExtra("lastPacketReceive") ?: "0"

                val byteIn = intent.getStringExtra("byteIn") ?: "0.0"
                val byteOut = intent.getStringExtra("byteOut") ?: "0.0"
                updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Order matters here: views are bound first, then preferences are read and the service status
     * is applied, and the server download starts last, behind a non-cancelable progress dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn)
        dbHelper =  DbHelper.getInstance(applicationContext)
        btnConect = findViewById(R.id.btn_cont)
        ripple = findViewById(R.id.constraintLayout)
        connect = findViewById(R.id.connect)
        btn_slect_contry = findViewById(R.id.btn_slect_contry)
        imageView3 = findViewById(R.id.imageView3)
        power = findViewById(R.id.power)
        download = findViewById(R.id.download)
        upload = findViewById(R.id.upload)
        name = findViewById(R.id.name)
        time = findViewById(R.id.time)
        Cstatus = findViewById(R.id.status)
        ip_adress = findViewById(R.id.ip_adress)
        imageView2 = findViewById(R.id.imageView2)
        drawer_layout = findViewById(R.id.drawer_layout)
        navigation_view = findViewById(R.id.navigation_view)
        frameLayout = findViewById(R.id.frameLayout)
        textView4 = findViewById(R.id.textView4)
        main = findViewById(R.id.main)
        if (imageView2 != null) {
            imageView2!!.setOnClickListener {
                drawer_layout?.openDrawer(
                    navigation_view!!
                )
            }
        }
        // textView4 acts as the disconnect control; onConnectionDone shows it and hides the
        // connect button, and this listener switches them back.
        textView4?.setOnClickListener(View.OnClickListener {
            stopVpn()
            btnConect?.visibility = View.VISIBLE
            textView4?.visibility = View.GONE
        })

        // The listener returns false, so the tapped item is not shown as selected; every tap also
        // toasts the item's title.
        navigation_view?.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.first -> shareApp()
                R.id.second -> startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.appone")
                    )
                )
                R.id.third -> privacyPolicyLink()
                R.id.fourth -> startActivity(Intent(this, SetingActivity::class.java))
            }
            Toast.makeText(applicationContext, menuItem.title, Toast.LENGTH_SHORT).show()
            false
        }

        sharedPreference = SharedPreference(this)
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (pos == 2 )
        {
            name?.text = "Select Country"
            ip_adress?.text = "000.000.00.0"
            Cstatus?.text = "Connection status"
        }
        spname = defaultSharedPreferences!!.getString("name", "Select Country")
        ip = defaultSharedPreferences!!.getString("ips", "000:000:00:0")
        sharedPreference1 = SharedPreference(this)
        // Reads the service's current status through setStatus, so reopening the screen during a
        // live tunnel sets vpnStart and the connected UI.
        isServiceRunning()
        // The log cache is set up before the OpenVPN thread and service objects are created.
        VpnStatus.initLogCache(cacheDir)
        vpnThread = OpenVPNThread()
        vpnService = OpenVPNService()

        connection = CheckInternetConnection()

        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage("Please wait Servers are loading")
        progressDialog?.setCancelable(false)
        if (!vpnStart) {
            this.name?.text = "Select Country"
            this.ip_adress?.text = "000.000.00.0"
        }

        // Branches on the two flags: not started and nothing picked opens the picker; picked and
        // started opens the picker and stops the tunnel; started with nothing picked only shows a
        // toast. The case of a picked server with vpnStart false does nothing. onResume replaces
        // this listener.
        btnConect!!.setOnClickListener(View.OnClickListener {
            handler = WeakHandler()
            dbHelper = DbHelper.getInstance(applicationContext)
            sharedPreference2 = SharedPreference(this)
            val all = dbHelper!!.all
            servers.addAll(all)

            if (!vpnStart && !isServerSelected) {
                getServerResult.launch(Intent(this, ChangeServerActivity::class.java))
            } else if (isServerSelected && vpnStart) {
                getServerResult.launch(Intent(this, ChangeServerActivity::class.java))
                stopVpn()
            } else if (vpnStart && !isServerSelected) {
                val message = resources.getString(R.string.disconnect_first)
                toast(this, message)
            }
        })

        name?.text = spname
        ip_adress?.text = ip
        if (request == null) {
            request = Request.Builder().url("http://www.vpngate.net/api/iphone/").build()
        }
        // The list replaces the stored one; a failed request keeps it.
        progressDialog?.show()
        // OkHttp runs these callbacks on its own thread, so dialog and toast work is posted with
        // runOnUiThread.
        mCall = okHttpClient.newCall(request!!)
        mCall!!.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return
                runOnUiThread {
                    progressDialog?.dismiss()
                    toast(this@VpnActivity, "Servers could not be loaded")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-2xx reply such as 503 goes to onFailure with "HTTP 503". That
                    // dismisses the dialog and shows the toast, while use still closes the
                    // response.
                    if (!it.isSuccessful) return onFailure(call, IOException("HTTP ${it.code}"))
                    // Parsing and the database write happen on the OkHttp thread; the !! throws if
                    // the response has no body.
                    dbHelper!!.replaceAll(Server.parseList(it.body!!.string()))
                }
                runOnUiThread { progressDialog?.dismiss() }
            }
        })


        // The country button opens the picker whatever the connection state is.
        btn_slect_contry!!.setOnClickListener { getServerResult.launch(Intent(this, ChangeServerActivity::class.java)) }

    }
    private fun isServiceRunning() {
        // OpenVPNService.getStatus() gives one of the state strings that setStatus understands; a
        // null leaves everything unchanged.
        setStatus(OpenVPNService.getStatus())
    }

    /**
     * The close button only dismisses the dialog. The WRAP_CONTENT size is copied from the
     * window's own attributes and applied after show, so it replaces the window's attributes once
     * the dialog is showing.
     */
    private fun showAboutDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_about)
        dialog.setCancelable(true)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val bt_close = dialog.findViewById<View>(R.id.bt_close)!!
        bt_close.setOnClickListener { dialog.dismiss() }
        dialog.show()
        dialog.window!!.attributes = lp
    }


    private fun getInternetStatus(): Boolean {
        // Relies on connection, which onCreate creates, so this must not run before onCreate.
        return connection!!.netCheck(this)
    }

    fun setStatus(connectionState: String?) {
        // Maps OpenVPN state names to UI text; null and unknown names are ignored. Only
        // DISCONNECTED and CONNECTED change vpnStart, and DISCONNECTED also resets the service's
        // stored status.
        if (connectionState != null) when (connectionState) {
            "DISCONNECTED" -> {
                status("Connect")
                vpnStart = false
                OpenVPNService.setDefaultStatus()
                Cstatus?.text = "Disconnected"
            }
            "CONNECTED" -> {
                vpnStart = true
                status("Connected")
                Cstatus?.text = "Connected"
            }
            "WAIT" -> Cstatus?.text = "Waiting for server connection"
            "AUTH" -> Cstatus?.text = "Authenticating server"
            "RECONNECTING" -> {
                status("Connecting")
                Cstatus?.text = "Reconnecting..."
            }
            "NONETWORK" -> Cstatus?.text = "No network connection"
        }
    }

    private fun status(status: String) {
        // Only "Connect" and "Connected" have branches; "Connecting", which prepareVpn sends,
        // matches neither and changes nothing.
        when (status) {
            "Connect" -> onDisconnectDone()
            "Connected" -> onConnectionDone()
        }
    }


    // Prepare for vpn connect with required permission
    private fun prepareVpn() {
        // When a VPN is already marked as started, this stops it instead of connecting, and shows
        // a toast if stopVpn returns true.
        if (!vpnStart) {
            if (getInternetStatus()) {

                // Checking vpn permission
                val intent = VpnService.prepare(this)
                // A null intent means permission was already granted, so the VPN starts without
                // the permission screen.
                if (intent != null) {
                    vpnResult.launch(intent)
                } else startVpn() //have already permission

                // Update connection status
                status("Connecting")
            } else {

                // No internet connection available
                toast(this, "No Internet Connection")
            }
        } else if (stopVpn()) {

            // VPN is stopped, show a Toast message.
            toast(this, "Disconnect Successfully")
        }
    }


    // Disconnect vpn
    private fun confirmDisconnect() {
        // Only the positive button acts; the negative button's empty handler just lets the dialog
        // close.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.connection_close_confirm))
        builder.setPositiveButton(getString(R.string.yes)) { dialog, id ->
            stopVpn()
        }
        builder.setNegativeButton(
            getString(R.string.no)
        ) { dialog, id ->
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    // Stop vpn
    private fun stopVpn(): Boolean {
        // Returns true unless OpenVPNThread.stop throws. The disconnected UI is applied before the
        // flag is cleared, and the DISCONNECTED broadcast that follows applies the same state
        // again.
        try {
            OpenVPNThread.stop()
            status("Connect")
            vpnStart = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    // Start the VPN
    private fun startVpn() {
        try {

            // .ovpn file
            val conf: String? = globalServer?.ovpnConfigData

            // Passes the server's .ovpn text, its short country code and two fixed strings;
            // IOException and RemoteException are only printed, which leaves vpnStart false.
            OpenVpnApi.startVpn(this, conf, globalServer?.countryShort,"vpn", "vpn")
            Cstatus?.text = "Connecting..."

            // The flag is set before any CONNECTED broadcast arrives, so while the tunnel is still
            // connecting the buttons already treat the VPN as started.
            vpnStart = true

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    // Receive broadcast message
    fun updateConnectionStatus(
        duration: String,
        lastPacketReceive: String,
        byteIn: String,
        byteOut: String
    ) {
        // lastPacketReceive is accepted but not shown; the byte strings are displayed exactly as
        // broadcast.
        time?.text = duration
        download?.text = byteIn
        upload?.text = byteOut
    }

    override fun onResume() {
        // Registered here and unregistered in onPause, so state broadcasts update the views only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver!!, IntentFilter("connectionState")
        )
        // Replaces the listener set in onCreate. Here any press while vpnStart is false opens the
        // picker, even when a server was already chosen. A started tunnel with nothing picked
        // shows the toast, then opens the picker and stops the tunnel.
        btnConect!!.setOnClickListener(View.OnClickListener {
            handler = WeakHandler()
            dbHelper = DbHelper.getInstance(applicationContext)
            sharedPreference2 = SharedPreference(this)
            val all = dbHelper!!.all
            servers.addAll(all)

            if (!vpnStart) {
                getServerResult.launch(Intent(this, ChangeServerActivity::class.java))
            } else if (isServerSelected && vpnStart) {
                getServerResult.launch(Intent(this, ChangeServerActivity::class.java))
                stopVpn()
            } else if (vpnStart && !isServerSelected) {
                val message = resources.getString(R.string.disconnect_first)
                toast(this, message)
                getServerResult.launch(Intent(this, ChangeServerActivity::class.java))
                stopVpn()
            }
        })
        // Reads dbHelper, which onCreate assigned, so onCreate has always run before this line.
        val all = dbHelper!!.all
        servers.addAll(all)
        super.onResume()
    }

    /**
     * Sends plain text through the system share chooser: the share message followed by a store
     * link.
     */
    fun shareApp() {
        val message = getString(R.string.share_msg)
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(
            Intent.EXTRA_TEXT,
            "$message\nhttps://play.google.com/store/apps/details?id=com.example.apptwo"
        )
        startActivity(share)
    }

    private fun privacyPolicyLink() {
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://policy.example/home")
        )
        startActivity(browserIntent)
    }

    /**
     * Pairs with the registration in onResume; unregistering a receiver that is not registered
     * would throw.
     */
    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver!!)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling makes a pending request end in onFailure, which returns early, so no dialog
        // or toast work is posted for this activity.
        if (mCall != null) {
            mCall!!.cancel()
            mCall = null
        }
        if (swipe_refresh != null) swipe_refresh!!.setOnRefreshListener(null)
    }

    /**
     * Shows the disconnect control and the ripple. The flag is chosen by an exact match on spname:
     * "Japan" shows jp, while a name not listed leaves the current image unchanged.
     */
    private fun onConnectionDone() {
        btnConect?.visibility = View.GONE
        textView4?.visibility = View.VISIBLE
        main?.visibility = View.VISIBLE
        power?.setImageDrawable(resources.getDrawable(R.drawable.power2))
        ripple?.startRippleAnimation()
        when (spname) {
            "United States" -> imageView3?.setImageResource(R.drawable.us)
            "Japan" -> imageView3?.setImageResource(R.drawable.jp)
            "Viet Nam" -> imageView3?.setImageResource(R.drawable.ve)
            "Korea Republic of" -> imageView3?.setImageResource(R.drawable.kr)
            "Hungary" -> imageView3?.setImageResource(R.drawable.hu)
            "Thailand" -> imageView3?.setImageResource(R.drawable.th)
            "Romania" -> imageView3?.setImageResource(R.drawable.ro)
            "India" -> imageView3?.setImageResource(R.drawable.`in`)
            "Russian Federation" -> imageView3?.setImageResource(R.drawable.ru)
        }
    }

    /**
     * Resets the labels to placeholders but leaves the saved "name" and "ips" preferences as they
     * are, so the next onCreate shows the last server again.
     */
    private fun onDisconnectDone() {
        power?.setImageDrawable(resources.getDrawable(R.drawable.power))
        btnConect?.visibility = View.VISIBLE
        textView4?.visibility = View.GONE
        name?.text = "Select Country"
        ip_adress?.text = "000.00.00.00"
        imageView3?.setImageResource(R.drawable.ic_server_flag_icon)
        ripple?.stopRippleAnimation()
    }


}
