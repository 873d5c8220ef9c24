package com.zentetro.fast.supervpn.proxyapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zentetro.fast.supervpn.proxyapp.R

/**
 * View binding for layout activity_splash, written by hand in the form the view binding plugin
 * generates.
 */
class ActivitySplashBinding private constructor(val root: View) {
    val getStartedBtn: Button = root.findViewById(R.id.getStartedBtn)!!
    val privacy: TextView = root.findViewById(R.id.privacy)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false))
    }
}
