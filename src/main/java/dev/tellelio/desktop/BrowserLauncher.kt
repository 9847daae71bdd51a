/*
 * Ships one launcher, system, and accepts any lambda, as the tests do.
 */
package dev.tellelio.desktop

import java.awt.Desktop
import java.net.URI

/**
 * Opens a URL in the user's browser.
 */
public fun interface BrowserLauncher {
    public fun launch(url: String)

    public companion object {
        /** java.awt.Desktop where it can browse, else xdg-open. */
        public val system: BrowserLauncher = BrowserLauncher { url ->
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            } else {
                // Used where AWT cannot browse, such as a headless JVM. The process is started
                // without waiting for it.
                ProcessBuilder("xdg-open", url).start()
            }
        }
    }
}
