/*
 * Shows a long-duration toast from any Context, as an extension or a plain function.
 */
package com.zentetro.fast.supervpn.proxyapp.utils

import android.content.Context
import android.widget.Toast

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

@JvmName("toastIn") fun toast(context: Context, message: String) = context.toast(message)
