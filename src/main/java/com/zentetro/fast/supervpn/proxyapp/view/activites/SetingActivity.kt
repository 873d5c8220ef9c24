/*
 * Settings screen whose handlers each take an unused View, so they can serve as click handlers:
 * one shows an about dialog, and two hand URLs to other apps through ACTION_VIEW.
 */
package com.zentetro.fast.supervpn.proxyapp.view.activites

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zentetro.fast.supervpn.proxyapp.R

class SetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seting)
    }

    fun About(view: View) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_about)
        // The !! fails fast if dialog_about has no bt_close view.
        dialog.findViewById<View>(R.id.bt_close)!!.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun PrivacyPolicy(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/home")))
    }
    fun rateUs(view: View) {
        // Throws ActivityNotFoundException if no installed app handles market: links.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.appone")))
    }
}
