// Stand-in for the VPN Gate list server, which can't be reached here. It answers GET /api/iphone/
// in the list API's CSV format from the short list of servers it keeps, each with an OpenVPN
// config built for it and encoded in Base64. The app reaches it as its HTTP proxy:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package vpngate

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64

class Relay(val hostName: String, val ip: String, val countryLong: String, val countryShort: String)

val relays = listOf(
    Relay("public-vpn-101", "198.51.100.17", "Japan", "JP"),
    Relay("vpn-east-5", "192.0.2.88", "United States", "US"),
    Relay("opengw-22", "203.0.113.40", "Korea Republic of", "KR")
)

fun serverList(relays: List<Relay>) = buildString {
    append("*vpn_servers\r\n")
    append("#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers,")
    append("TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\r\n")
    for (relay in relays) {
        val config = "client\r\ndev tun\r\nproto udp\r\nremote ${relay.ip} 1194\r\n"
        val base64 = Base64.getEncoder().encodeToString(config.toByteArray())
        append("${relay.hostName},${relay.ip},0,0,0,${relay.countryLong},${relay.countryShort},0,0,0,0,")
        append("2weeks,${relay.hostName},,$base64\r\n")
    }
    append("*\r\n")
}

fun start(port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/api/iphone/") { exchange ->
        val body = serverList(relays).toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = start(args.firstOrNull()?.toInt() ?: 8080)
    println("VPN Gate list stand-in on 127.0.0.1:${server.address.port}/api/iphone/")
}
