/*
 * Copies each extra name-value pair into the builder, rejecting with IllegalArgumentException any
 * name it already contains.
 */
package dev.tellelio.client.request.token

import io.ktor.http.ParametersBuilder

internal fun ParametersBuilder.appendAdditionalParameters(
    additionalParameters: Map<String, String>
) {
    additionalParameters.forEach { (name, value) ->
        require(!contains(name)) { "Parameter \"$name\" is already present" }
        append(name, value)
    }
}
