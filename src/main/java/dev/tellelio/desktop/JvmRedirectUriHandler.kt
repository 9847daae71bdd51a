package dev.tellelio.desktop

import dev.tellelio.DesktopOptions
import dev.tellelio.client.InternalClient
import dev.tellelio.client.request.flow.RedirectUriHandler
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * JVM `desktop` platform `RedirectUriHandler` implementation.
 *
 * Each resolved redirect URI is served by its own loopback server, watched by a coroutine launched in [scope].
 */
internal class JvmRedirectUriHandler(
    val client: InternalClient,
    private val scope: CoroutineScope,
    val options: DesktopOptions,
) : RedirectUriHandler {
    /**
     * Keyed by state; each entry belongs to the latest resolve call for that state.
     */
    private val resources: ConcurrentHashMap<String, Resources> = ConcurrentHashMap()

    override suspend fun resolve(requestRedirectUri: String, state: String, purpose: RedirectUriHandler.Purpose): String {
        val responseHtml = when (purpose) {
            RedirectUriHandler.Purpose.Authorization -> options.authorizationResponseHtml
            RedirectUriHandler.Purpose.EndSession -> options.endSessionResponseHtml
        }

        val server = LoopbackRedirectServer.create(
            state,
            options.redirectPath,
            responseHtml,
        )
        // Each state keeps its own server and watcher until it completes or is released;
        // a newer entry for the same state replaces the old one and cancels its watcher.
        val watcher = scope.launch { resolveWatcher(server, this@JvmRedirectUriHandler, state) }
        val thisResources = Resources(
            server = server,
            watcher = watcher,
        )
        // Once the watcher finishes, drop this state's entry and close its server.
        watcher.invokeOnCompletion {
            // Two-argument remove drops the entry only if it is still this call's, so a newer
            // entry for the same state stays.
            resources.remove(state, thisResources)
            if (it !is CancellationException) {
                // NonCancellable replaces the parent job, so cancelling scope does not interrupt
                // completion handling.
                scope.launch(NonCancellable + Dispatchers.IO) {
                    resolveCompletion(server)
                }
            } else {
                runCatching {
                    // Cancelled watchers close the server at once; failures while closing are
                    // ignored.
                    server.close(0, 0)
                }
            }
        }

        // A replaced watcher is cancelled, and its own completion handler closes its server.
        resources.put(state, thisResources)?.watcher?.cancel()

        return server.redirectUri
    }

    override suspend fun release(state: String) {
        // Unknown or already released state is a no-op.
        val found = resources.remove(state) ?: return
        found.watcher.cancel()
        found.watcher.join()
    }

    /** Server and watcher held for one state. */
    private class Resources(
        val server: LoopbackRedirectServer,
        val watcher: Job,
    )
}
