/*
 * Shows each server as a two-line platform row, country above IP, and passes the tapped row's
 * server to onClick. Rows are read from the given list by position, so that list must not change
 * while it is shown.
 */
package com.zentetro.fast.supervpn.proxyapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zentetro.fast.supervpn.proxyapp.model.Server

/**
 * One row a server, its country over its IP; a tap hands the server to onClick.
 */
class ServerAdapter(
    private val servers: List<Server>,
    private val onClick: (Server) -> Unit
) : RecyclerView.Adapter<ServerAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * text1 and text2 are the two TextViews of simple_list_item_2, the layout inflated below;
         * with another layout, findViewById returns null and the !! throws.
         */
        val country: TextView = view.findViewById(android.R.id.text1)!!
        val ip: TextView = view.findViewById(android.R.id.text2)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val server = servers[position]
        holder.country.text = server.countryLong
        holder.ip.text = server.ipAddress
        // The listener is set again on every bind, so a recycled row reports the server it now
        // shows and not an earlier one.
        holder.itemView.setOnClickListener { onClick(server) }
    }

    override fun getItemCount() = servers.size
}
