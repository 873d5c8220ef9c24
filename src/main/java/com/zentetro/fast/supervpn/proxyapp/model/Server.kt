package com.zentetro.fast.supervpn.proxyapp.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

/**
 * One VPN Gate server. ovpnConfigData is the decoded .ovpn text handed to the VPN.
 */
data class Server(
    val countryLong: String?,
    val countryShort: String?,
    val ipAddress: String?,
    val ovpnConfigData: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(countryLong)
        dest.writeString(countryShort)
        dest.writeString(ipAddress)
        dest.writeString(ovpnConfigData)
    }

    companion object CREATOR : Parcelable.Creator<Server> {
        override fun createFromParcel(source: Parcel) =
            Server(source.readString(), source.readString(), source.readString(), source.readString())

        override fun newArray(size: Int) = arrayOfNulls<Server>(size)

        /**
         * Reads the VPN Gate list API's CSV: the "*" and "#" lines are markers and the header, every
         * other line one server, whose 15th column is the OpenVPN config in Base64.
         */
        fun parseList(csv: String): List<Server> = csv.lines()
            .filter { it.isNotBlank() && !it.startsWith("*") && !it.startsWith("#") }
            .map { it.trim().split(",") }
            .filter { it.size >= 15 }
            .map { Server(it[5], it[6], it[1], String(Base64.decode(it[14], Base64.DEFAULT))) }
    }
}
