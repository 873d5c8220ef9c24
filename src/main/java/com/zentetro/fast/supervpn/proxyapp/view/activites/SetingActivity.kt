package com.zentetro.fast.supervpn.proxyapp.view.activites

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zentetro.fast.supervpn.proxyapp.R

class SetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seting)
    }

    /**
     * Public and taking a single View, the signature that layout android:onClick attributes need.
     */
    fun About(view: View) {

    }

    fun PrivacyPolicy(view: View) {

    }
    fun rateUs(view: View) {

    }
}
