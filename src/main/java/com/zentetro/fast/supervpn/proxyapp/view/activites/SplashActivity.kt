/*
 * Splash screen that shows its layout through a view binding, reveals the start button five
 * seconds later, and on tap opens VpnActivity and finishes itself so back does not return to it. A
 * privacy link hands a web URL to another app through ACTION_VIEW.
 */
package com.zentetro.fast.supervpn.proxyapp.view.activites

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zentetro.fast.supervpn.proxyapp.databinding.ActivitySplashBinding

class SplashActivity : AppCompatActivity() {

    private var binding: ActivitySplashBinding? = null
    val TAG = "MyApplication"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding!!.root)

        // Reveal the start button after a short delay
        Handler(Looper.getMainLooper()).postDelayed({ binding?.getStartedBtn?.visibility = View.VISIBLE }, 5000)
        binding?.getStartedBtn?.setOnClickListener {
            startMainActivity()
        }

        binding?.privacy?.setOnClickListener {

            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://privacy-policy.example/home")
                )
            )
        }

    }

    override fun onDestroy() {
        // Clearing the binding makes the delayed reveal, which can still fire after destroy, do
        // nothing through its safe calls.
        binding = null
        super.onDestroy()
    }

    private fun startMainActivity() {
        startActivity(Intent(this, VpnActivity::class.java))
        finish()
    }
}
