/*
 * Holds the library version string that the default user agent embeds.
 */
package dev.tellelio

internal object BuildConfig {
    const val VERSION = "2.4.0"
}
