/*
 * Binds a JDK HttpServer to the loopback address on port 0, so the system picks a free port, and
 * builds the redirect URI from the bound address. The request handler completes received once.
 * awaitRedirect hands that URI to the waiter, and close stops the server.
 */
package dev.tellelio.desktop

import com.sun.net.httpserver.HttpServer
import io.ktor.http.parseQueryString
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CompletableDeferred

/**
 * Serves one redirect on a free loopback port; only a request at the redirect path that carries
 * the flow's state gets the page and is kept.
 */
internal class LoopbackRedirectServer private constructor(
    private val server: HttpServer,
    redirectPath: String,
) {
    /**
     * Completes once; a later matching request still gets the page, but complete has no effect
     * then.
     */
    private val received = CompletableDeferred<String>()

    val redirectUri: String = "http://${server.address.address.hostAddress}:${server.address.port}$redirectPath"

    /** The full URI of the redirect, once its page is sent. */
    suspend fun awaitRedirect(): String = received.await()

    /** Serves on for [gracePeriodMillis], then stops, waiting up to [timeoutMillis] for open exchanges. */
    fun close(gracePeriodMillis: Long, timeoutMillis: Long) {
        Thread.sleep(gracePeriodMillis)
        // HttpServer.stop takes whole seconds, so the milliseconds are rounded up: 1000 gives 1,
        // 1001 gives 2, 0 gives 0.
        server.stop(((timeoutMillis + 999) / 1000).toInt())
    }

    companion object {
        fun create(state: String, redirectPath: String, responseHtml: ResponseHtml): LoopbackRedirectServer {
            // A backlog of 0 leaves the queue length to the system default.
            val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = LoopbackRedirectServer(httpServer, redirectPath)
            // Contexts match by path prefix, so the handler checks the exact path itself.
            httpServer.createContext(redirectPath) { exchange ->
                val query = exchange.requestURI.rawQuery.orEmpty()
                // A request with any other path or state gets 404 and is not kept.
                val matches = exchange.requestURI.path == redirectPath && parseQueryString(query)["state"] == state
                val body = (if (matches) responseHtml.html else "Not Found").encodeToByteArray()
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.sendResponseHeaders(if (matches) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
                // Completed after the body is written, so the browser has its page before the
                // waiting flow moves on.
                if (matches) server.received.complete("${server.redirectUri}?$query")
            }
            httpServer.start()
            return server
        }
    }
}
