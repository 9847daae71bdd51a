package dev.tellelio

import dev.tellelio.desktop.BrowserLauncher
import dev.tellelio.desktop.ResponseHtml

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Desktop-only settings for the browser redirect flow. Every field has a default, so
 * DesktopOptions() works as is. The browser redirect must reach redirectPath within
 * redirectTimeout, which is five minutes unless overridden.
 */
public data class DesktopOptions(
    /**
     * Only available on the desktop targets. The default `/callback`.
     *
     * Designates the URI path that the system browser redirects the
     * user to once authentication is complete, e.g.
     * `http://localhost:48284/my-callback`.
     *
     * @see redirectTimeout
     */
    val redirectPath: String = "/callback",

    /**
     * The HTML response to send to the system browser on an Authorization redirect, failed or not.
     */
    val authorizationResponseHtml: ResponseHtml = ResponseHtml.defaultAuthorization,

    /**
     * The HTML response to send to the system browser on an EndSession redirect.
     */
    val endSessionResponseHtml: ResponseHtml = ResponseHtml.defaultEndSession,

    /**
     * Only available on the desktop target, the default uses [BrowserLauncher.system].
     *
     * Customizes how the user's browser is opened.
     */
    val browserLauncher: BrowserLauncher = BrowserLauncher.system,

    /**
     * Only available on the desktop targets. The timeout interval to wait for
     * a redirect response from the system browser.
     *
     * @see redirectPath
     */
    val redirectTimeout: Duration = 5.minutes,
)
