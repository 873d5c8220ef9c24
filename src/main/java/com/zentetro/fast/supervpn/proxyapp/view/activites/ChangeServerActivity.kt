/*
 * Lists the servers stored in DbHelper, read once in onCreate, in a bare RecyclerView. A tap
 * returns RESULT_OK with the Parcelable server under "serverextra" and closes the screen.
 */
package com.zentetro.fast.supervpn.proxyapp.view.activites

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentetro.fast.supervpn.proxyapp.adapter.ServerAdapter
import com.zentetro.fast.supervpn.proxyapp.db.DbHelper

/**
 * The server picker: lists the stored servers and returns the tapped one as "serverextra".
 */
class ChangeServerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The list is read on the main thread when the screen is created, so servers stored later
        // show only when the screen is opened again.
        recyclerView.adapter = ServerAdapter(DbHelper.getInstance(this).all) { server ->
            setResult(RESULT_OK, Intent().putExtra("serverextra", server))
            finish()
        }
        setContentView(recyclerView)
    }
}
