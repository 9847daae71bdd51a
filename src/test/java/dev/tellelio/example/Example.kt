/*
 * Drives one registered client through sign-in, a password extension grant and sign-out, printing
 * one line per step. The name "example" ties the client to the stored snapshot that is read back
 * at the end.
 */
package dev.tellelio.example

import dev.tellelio.Tellelio
import dev.tellelio.client.Client
import dev.tellelio.createDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Signs in, runs a password grant and signs out against the OpenID provider whose issuer URL is
 * the first argument, keeping the client's snapshot in the folder named by the second.
 */
fun main(args: Array<String>): Unit = runBlocking {
    // Destructuring needs at least two arguments and throws with fewer; any extra arguments are
    // ignored.
    val (issuer, folder) = args
    val tellelio = Tellelio(createDataStore("tellelio.preferences_pb") { "$folder/$it" })
    // Endpoints are built by appending paths to the issuer, so an issuer ending in a slash would
    // produce a double slash.
    val metadata = Client.Metadata("$issuer/authorize", "$issuer/token", "$issuer/endsession")
    val client = tellelio.register("example", Client.Options(clientId = "example-client"), metadata)

    println("signed in as: ${client.signIn().idToken?.sub}")
    val tokens = client.extensionGrantRequest("password", mapOf("username" to "alice", "password" to "secret"))
    // The safe calls print null rather than fail if the grant returns no tokens.
    println("password grant: subject ${tokens?.idToken?.sub}, access token ${tokens?.accessToken?.take(20)}...")
    client.signOut()
    println("tokens after sign-out: ${tellelio.snapshotStore.observe("example").first()?.tokens}")
}
