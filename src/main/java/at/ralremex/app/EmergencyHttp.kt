/*
 * Runs a small blocking HTTP server. start binds the socket, resets the counters in Emergency and
 * starts an accept loop on a daemon thread. Each connection is handled on its own daemon thread by
 * serve. serve reads the request line, the headers for Content-Length and the body, records the
 * client address, gets a reply from Emergency.routeHttp and writes it with CORS headers. stop
 * closes the socket, which ends the accept loop.
 */
package at.ralremex.app

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Kleiner HTTP/1.1-Server des Notfallmodus auf [host] (null = alle Adressen). Jede Anfrage geht
 * an [Emergency.routeHttp]; eine Verbindung trägt eine Anfrage (Connection: close). Zählt die
 * verbundenen Geräte (verschiedene IP-Adressen) und die empfangenen Bestellungen.
 */
class EmergencyHttp(private val host: String?, private val port: Int) {
    /**
     * Kept only so that stop can close it.
     */
    private var server: ServerSocket? = null
    /**
     * Synchronized because serve threads add to it at the same time. start does not clear it, so
     * after a restart the count includes addresses seen before.
     */
    private val clients = Collections.synchronizedSet(HashSet<String>())

    /** Null bei Erfolg, sonst eine Meldung. */
    fun start(): String? {
        val s = try {
            // reuseAddress is set before bind so that a restart on the same port can bind while
            // old connections are still closing.
            ServerSocket().apply { reuseAddress = true; bind(if (host == null) InetSocketAddress(port) else InetSocketAddress(host, port)) }
        } catch (e: Exception) { return "Server konnte nicht starten (Port $port): ${e.message ?: ""}" }
        server = s
        Emergency.connectedWaiters = 0; Emergency.receivedOrders = 0
        thread(isDaemon = true, name = "notfall-http") {
            while (!s.isClosed) {
                // Once stop closes the socket, accept throws and the loop ends.
                val c = try { s.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { serve(c) }
            }
        }
        return null
    }

    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        server = null
    }

    private fun serve(c: Socket) {
        try {
            c.use {
                // A client that stalls for 15 s causes a timeout exception, and the connection is
                // dropped silently.
                c.soTimeout = 15000
                val inp = c.getInputStream().buffered()
                // For example, "POST /api/orders HTTP/1.1" gives the method in req[0] and the path
                // in req[1].
                val req = readLine(inp)?.split(" ") ?: return
                if (req.size < 2) return
                var len = 0
                while (true) {
                    val h = readLine(inp) ?: return
                    if (h.isEmpty()) break
                    // The header name is matched case-insensitively. A length that is not a number
                    // counts as 0, which means an empty body.
                    if (h.substringBefore(':').trim().equals("Content-Length", true)) len = h.substringAfter(':').trim().toIntOrNull() ?: 0
                }
                val body = ByteArray(len); var n = 0
                // read may return fewer bytes than asked for, hence the loop. If the stream ends
                // early, no response is sent.
                while (n < len) { val r = inp.read(body, n, len - n); if (r < 0) return; n += r }

                clients.add(c.inetAddress.hostAddress ?: "")
                Emergency.connectedWaiters = clients.size
                val (code, type, data) = Emergency.routeHttp(req[0], req[1], String(body, Charsets.UTF_8))
                // The query string is ignored. Only successful POSTs to the orders path are
                // counted.
                if (code == 200 && req[0] == "POST" && req[1].substringBefore("?") == "/api/orders") Emergency.receivedOrders++

                val head = "HTTP/1.1 $code ${reason(code)}\r\n" +
                    "Content-Type: $type\r\nContent-Length: ${data.size}\r\n" +
                    "Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                    "Access-Control-Allow-Headers: Content-Type\r\nConnection: close\r\n\r\n"
                val out = c.getOutputStream()
                // The header is pure ASCII; the body bytes from routeHttp are written unchanged.
                out.write(head.toByteArray(Charsets.ISO_8859_1)); out.write(data); out.flush()
            }
        } catch (_: Exception) {}
    }

    /** Eine Zeile bis CRLF/LF; null am Ende des Datenstroms. */
    private fun readLine(inp: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = inp.read()
            // At end of stream, a partial line is still returned; only an empty one gives null.
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            // Each byte becomes one char, so any non-ASCII bytes turn into single Latin-1
            // characters.
            sb.append(b.toChar())
        }
    }

    /**
     * Codes not listed get the generic reason "Status".
     */
    private fun reason(code: Int): String = when (code) {
        200 -> "OK"; 204 -> "No Content"; 404 -> "Not Found"; 500 -> "Internal Server Error"; else -> "Status"
    }
}
