/*
 * Stops the server with no grace period; close rounds the one-second wait to stop(1).
 */
package dev.tellelio.desktop

/**
 * Closes the server of a completed redirect; the browser has its page by then, so open exchanges
 * get a second at most.
 */
internal fun resolveCompletion(server: LoopbackRedirectServer) {
    server.close(0, 1_000)
}
