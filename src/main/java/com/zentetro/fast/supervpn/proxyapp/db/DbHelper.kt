/*
 * Keeps one server list in a single SQLite table and reads it back as Server objects. replaceAll
 * clears and refills the table inside one transaction, so a failure part way leaves the earlier
 * list in place. getInstance hands out one shared helper built on the application context, and
 * schema version 1 has an empty onUpgrade.
 */
package com.zentetro.fast.supervpn.proxyapp.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zentetro.fast.supervpn.proxyapp.model.Server

/**
 * Keeps the last server list fetched from VPN Gate.
 */
class DbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "servers.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE servers (countryLong TEXT, countryShort TEXT, ipAddress TEXT, ovpnConfigData TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * query passes null for the columns, so every column comes back in CREATE TABLE order;
     * getString(0..3) depends on that order. An empty table gives an empty list, and use closes
     * the cursor.
     */
    val all: List<Server>
        get() = readableDatabase.query("servers", null, null, null, null, null, null).use { c ->
            List(c.count) {
                // The cursor starts before the first row, so each of the c.count steps first moves
                // forward and then reads.
                c.moveToNext()
                Server(c.getString(0), c.getString(1), c.getString(2), c.getString(3))
            }
        }

    /**
     * Stores the list in place of the one stored before.
     */
    fun replaceAll(servers: List<Server>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("servers", null, null)
            for (server in servers) {
                db.insert("servers", null, ContentValues().apply {
                    put("countryLong", server.countryLong)
                    put("countryShort", server.countryShort)
                    put("ipAddress", server.ipAddress)
                    put("ovpnConfigData", server.ovpnConfigData)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            // If setTransactionSuccessful was not reached, for example because delete or an insert
            // threw, endTransaction rolls back and the old rows stay.
            db.endTransaction()
        }
    }

    companion object {
        private var instance: DbHelper? = null

        @Synchronized
        fun getInstance(context: Context): DbHelper =
            instance ?: DbHelper(context.applicationContext).also { instance = it }
    }
}
