/*
 * Builds two shared objects: a preferences DataStore stored at a caller-resolved file path, and a
 * Ktor HttpClient that decodes JSON and can send a fixed user agent. The default agent joins the
 * library version with a platform suffix.
 */
package dev.tellelio

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

import okio.Path.Companion.toPath

/**
 * The path lambda maps the file name to a full path and runs lazily inside produceFile, so each
 * platform picks the directory.
 */
public fun createDataStore(
    fileName: String,
    producePath: (String) -> String,
): DataStore<Preferences> {
    return PreferenceDataStoreFactory.createWithPath(
        produceFile = { producePath(fileName).toPath(normalize = true) },
    )
}

public fun createHttpClient(
    engine: HttpClientEngine,
    userAgent: String? = null,
): HttpClient {
    return HttpClient(engine) {
        install(ContentNegotiation) {
            json()
        }
        // A null agent leaves the UserAgent plugin uninstalled.
        if (userAgent != null) {
            install(UserAgent) {
                this.agent = userAgent
            }
        }
    }
}

/**
 * Example: "Tellelio/2.4.0 (<platformUserAgentSuffix>)", with the suffix supplied per platform.
 */
@Suppress("PropertyName")
internal val DefaultUserAgent: String
    get() = "Tellelio/${BuildConfig.VERSION} ($platformUserAgentSuffix)"
