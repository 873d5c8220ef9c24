package com.zentetro.fast.supervpn.proxyapp

import android.content.Context

/**
 * The app's preference holder. VpnActivity only creates it; the values it shows are kept in the
 * default shared preferences.
 */
class SharedPreference(context: Context)
