// Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which is not served: it builds no
// tunnel. It checks the config and reports the state the engine would reach.
package de.blinkt.openvpn

import android.content.Context
import de.blinkt.openvpn.core.OpenVPNService
import java.io.IOException

object OpenVpnApi {
    /**
     * Refuses a config that names no server to reach; otherwise reports CONNECTED.
     */
    fun startVpn(context: Context, config: String?, country: String?, userName: String, password: String) {
        if (config == null || config.lines().none { it.trim().startsWith("remote ") }) {
            throw IOException("The OpenVPN config for $country has no remote line")
        }
        OpenVPNService.report(context.applicationContext, "CONNECTED")
    }
}
