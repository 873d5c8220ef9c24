// Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which is not served: no tunnel runs.
// It keeps the last reported state and sends it as the engine does, in the local broadcast
// "connectionState", with the duration and traffic (none, as no packet is carried).
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File

class OpenVPNService {
    companion object {
        private var status: String? = null
        private var context: Context? = null

        fun getStatus() = status

        fun setDefaultStatus() {
            status = null
        }

        internal fun report(context: Context?, state: String) {
            status = state
            this.context = context ?: this.context
            val intent = Intent("connectionState").putExtra("state", state)
                .putExtra("duration", "00:00:00").putExtra("lastPacketReceive", "0")
                .putExtra("byteIn", "0 B").putExtra("byteOut", "0 B")
            this.context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
        }
    }
}

class OpenVPNThread {
    companion object {
        fun stop() = OpenVPNService.report(null, "DISCONNECTED")
    }
}

object VpnStatus {
    /** No log is kept, as no tunnel runs. */
    fun initLogCache(dir: File) {}
}
