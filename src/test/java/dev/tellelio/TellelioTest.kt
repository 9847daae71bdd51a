/*
 * Runs the library end to end on the JVM. Each test gets a temporary directory for the preferences
 * file and home directory, and a Ktor MockEngine that records every posted form and replies with
 * answer. A fake browser records launched URLs and follows the redirect to the real loopback
 * server. Tests read the launched and pages channels in the order the flows wrote them, so a test
 * running two flows first drains the first flow's entries. Stored snapshots are checked through
 * snapshotStore.
 */
package dev.tellelio

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sun.net.httpserver.HttpServer
import dev.tellelio.client.Client
import dev.tellelio.client.request.OAuthResponseException
import dev.tellelio.client.request.RequestException
import dev.tellelio.client.request.ResponseException
import dev.tellelio.client.request.flow.AuthFlowException
import dev.tellelio.client.request.token.TokenResponse
import dev.tellelio.client.snapshot.PlaintextSnapshotCipher
import dev.tellelio.client.snapshot.Snapshot
import dev.tellelio.client.snapshot.SnapshotEncryption
import dev.tellelio.client.snapshot.UndecryptableSnapshotException
import dev.tellelio.desktop.BrowserLauncher
import dev.tellelio.desktop.ResponseHtml
import io.ktor.client.call.body
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.http.*
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.concurrent.thread
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.encoding.Base64
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class TellelioTest {
    /**
     * JUnit gives every test its own directory, so the preferences file and key file start out
     * absent.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * PreferenceDataStoreFactory requires the preferences_pb extension. Every DataStore in a test
     * opens this one file.
     */
    private val file get() = dir.resolve("s.preferences_pb")
    /**
     * Read when the test instance is built, before pointHomeAtTempDir changes it, so restoreHome
     * can put the real value back.
     */
    private val home = System.getProperty("user.home")

    private val forms = mutableListOf<Parameters>()
    /**
     * Unlimited capacity means trySend from the launcher or a reader thread never fails or blocks.
     */
    private val launched = Channel<Url>(Channel.UNLIMITED)
    private val pages = Channel<String>(Channel.UNLIMITED)
    /**
     * Set by the fake browser at every launch. It is null after a sign-out launch, which carries
     * no nonce.
     */
    private var nonce: String? = null
    /**
     * The ID token is built when the request arrives, so it carries the latest launch's nonce and
     * passes the sign-in nonce check.
     */
    private var answer: MockRequestHandler = {
        respondJson("""{"access_token":"at","token_type":"Bearer","id_token":"${jwt("""{"sub":"alice","nonce":"$nonce"}""")}"}""")
    }

    /** The provider's redirect query for a launched URL's parameters; null sends no redirect. */
    private var redirectQuery: (Parameters) -> String? = { "code=c1&state=${it["state"]}" }

    /** Plays the browser: records the URL and its nonce, and follows the redirect, keeping the page. */
    private val browser = BrowserLauncher { url ->
        val parameters = Url(url).parameters
        nonce = parameters["nonce"]
        launched.trySend(Url(url))
        // A null query plays a browser that never comes back, leaving the flow to a timeout or to
        // the user-agent handler.
        val query = redirectQuery(parameters) ?: return@BrowserLauncher
        // Sign-in sends redirect_uri and sign-out sends post_logout_redirect_uri; whichever is
        // present is followed.
        val target = parameters["redirect_uri"] ?: parameters["post_logout_redirect_uri"]
        // readText blocks until the loopback server answers, so it runs on its own thread and
        // launch returns at once, as a real browser would.
        thread { pages.trySend(URL("$target?$query").readText()) }
    }

    private suspend fun tellelioWithClient(options: DesktopOptions = DesktopOptions(browserLauncher = browser)): Pair<Tellelio, Client> {
        val engine = MockEngine {
            // Every request here must carry a form body, or the cast throws.
            forms += (it.body as FormDataContent).formData
            answer(it)
        }
        val tellelio = Tellelio(dataStore(), desktopOptions = options, httpClient = createHttpClient(engine))
        // The audience=api parameter lets the extension-grant test check that extra token
        // parameters reach the posted form.
        val clientOptions = Client.Options("cid", additionalTokenRequestParameters = mapOf("audience" to "api"))
        return tellelio to tellelio.register("k", clientOptions, metadata)
    }

    private fun Parameters.values(vararg names: String) = names.map { this[it] }

    @BeforeEach
    fun pointHomeAtTempDir() {
        // Keeps the key file that SnapshotEncryption.Encrypted writes under home/.tellelio inside
        // the temporary directory.
        System.setProperty("user.home", dir.resolve("home").toString())
    }

    @AfterEach
    fun restoreHome() {
        System.setProperty("user.home", home)
    }

    /** Registers a client, stores its snapshot, then ends the DataStore so that the file opens again. */
    private suspend fun storeAndClose(snapshot: Snapshot, encryption: SnapshotEncryption = SnapshotEncryption { PlaintextSnapshotCipher }) {
        // A scope of its own, separate from the default dataStore scope, so this DataStore alone
        // can be ended.
        val scope = CoroutineScope(Dispatchers.IO)
        val tellelio = Tellelio(dataStore(scope), encryption)
        tellelio.register("k", Client.Options("cid"), metadata)
        // register wrote the empty first snapshot because the key had none.
        assertEquals(Snapshot(), tellelio.snapshotStore.observe("k").first())
        tellelio.snapshotStore.set("k", snapshot)
        // Joining waits until the DataStore has stopped before the caller opens the file again.
        scope.coroutineContext.job.cancelAndJoin()
    }

    @Test
    fun `createHttpClient sends the given user agent, none when null, and decodes JSON`() = runBlocking {
        val agents = mutableListOf<String?>()
        val engine = MockEngine {
            // Records null when no User-Agent header was sent.
            agents += it.headers[HttpHeaders.UserAgent]
            respondJson("""{"access_token":"at","token_type":"Bearer","scope":"openid"}""")
        }
        // The extra scope key in the response is ignored when decoding TokenResponse.
        assertEquals("at", createHttpClient(engine, "x/1").get("https://idp.test/").body<TokenResponse>().accessToken)
        createHttpClient(engine).get("https://idp.test/")
        // The first client sent x/1; the client built without an agent sent none.
        assertEquals(listOf("x/1", null), agents)
    }

    @Test
    fun `the client that Tellelio builds sends the default user agent`() = runBlocking {
        val agent = CompletableDeferred<String?>()
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") {
            agent.complete(it.requestHeaders.getFirst("User-Agent"))
            // Status 204 with length -1 sends no body, so the get returns at once.
            it.sendResponseHeaders(204, -1)
        }
        server.start()
        Tellelio(dataStore()).httpClient.get("http://${server.address.address.hostAddress}:${server.address.port}/")
        server.stop(0)
        // The default agent ends with the platform suffix in parentheses.
        assertEquals("Tellelio/2.4.0 ($platformUserAgentSuffix)", agent.await())
    }

    @Test
    fun `createDataStore writes at the normalized path`() = runBlocking {
        // The path producer gets the file name and returns a path through missing/.. . The test
        // expects the normalized path to be written and no missing directory to be created.
        createDataStore("prefs.preferences_pb") { "$dir/missing/../$it" }.edit { it[stringPreferencesKey("k")] = "v" }
        assertTrue(Files.exists(dir.resolve("prefs.preferences_pb")))
        assertFalse(Files.exists(dir.resolve("missing")))
    }

    @Test
    fun `a registered client's snapshot is there again for a new Tellelio over the same file`() = runBlocking {
        storeAndClose(Snapshot(Client.Tokens("at")))
        val tellelio = Tellelio(dataStore())
        tellelio.register("k", Client.Options("cid"), metadata)
        // The snapshot written before the restart survives register, which writes only for a key
        // that has none.
        assertEquals("at", tellelio.snapshotStore.observe("k").first()?.tokens?.accessToken)
    }

    @Test
    fun `getForState finds the snapshot of a flow state and skips what does not decode`() = runBlocking {
        val dataStore = dataStore()
        val store = Tellelio(dataStore).snapshotStore
        // A raw value that is not JSON, so getForState must skip entries it cannot decode rather
        // than fail.
        dataStore.edit { it[stringPreferencesKey("broken")] = "{not json" }
        store.set("a", Snapshot(Client.Tokens("a")))
        store.set("b", Snapshot(ephemeralFlowState = Snapshot.EphemeralFlowState("s1")))
        assertEquals("s1", store.getForState("s1")?.ephemeralFlowState?.state)
        assertNull(store.getForState("s2"))
        // delete reports true for a key that existed; afterwards no snapshot holds state s1.
        assertTrue(store.delete("b"))
        assertNull(store.getForState("s1"))
    }

    @Test
    fun `encrypted snapshots are not JSON at rest and read back after a restart`() = runBlocking {
        storeAndClose(Snapshot(Client.Tokens("secret-token")), SnapshotEncryption.Encrypted())
        // ISO_8859_1 maps every byte to one char, so the raw bytes can be searched for the token
        // text.
        assertFalse(String(Files.readAllBytes(file), Charsets.ISO_8859_1).contains("secret-token"))
        val keyFile = dir.resolve("home/.tellelio/snapshot.key")
        // Only the owner may read and write the key file; reading these permissions needs a POSIX
        // file system.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(keyFile))
        // A new Tellelio reads the same key file from the test home and decrypts the stored token.
        val store = Tellelio(dataStore(), SnapshotEncryption.Encrypted()).snapshotStore
        assertEquals("secret-token", store.observe("k").first()?.tokens?.accessToken)
    }

    @Test
    fun `plaintext snapshots still read encrypted, and a value moved to another key does not`() = runBlocking {
        val dataStore = dataStore()
        Tellelio(dataStore).snapshotStore.set("plain", Snapshot(Client.Tokens("p")))
        val store = Tellelio(dataStore, SnapshotEncryption.Encrypted()).snapshotStore
        // A value written in plaintext is still read through an encrypted store.
        assertEquals("p", store.observe("plain").first()?.tokens?.accessToken)

        store.set("a", Snapshot(ephemeralFlowState = Snapshot.EphemeralFlowState("s")))
        // Moves the raw value stored under a to b without changing it.
        dataStore.edit { it[stringPreferencesKey("b")] = it.remove(stringPreferencesKey("a"))!! }
        // assertThrows takes a plain lambda, so the suspending read runs in its own runBlocking. A
        // value stored under another key is expected to fail decryption.
        assertThrows<UndecryptableSnapshotException> { runBlocking { store.observe("b").first() } }
        // getForState skips the value it cannot decrypt, so no flow with state s is found.
        assertNull(store.getForState("s"))
    }

    @Test
    fun `an extension grant posts its form, returns the tokens and stores them`() = runBlocking {
        val (tellelio, client) = tellelioWithClient()
        // A password grant with a username; the client id and the registered audience are expected
        // in the form as well.
        val tokens = client.extensionGrantRequest("password", mapOf("username" to "alice"))
        // alice is the sub claim of the default answer's ID token.
        assertEquals("alice", tokens?.idToken?.sub)
        assertEquals(tokens, tellelio.snapshotStore.observe("k").first()?.tokens)
        val form = mapOf("grant_type" to "password", "username" to "alice", "client_id" to "cid", "audience" to "api")
        // Exactly one request was posted, with one value per field: grant_type, the caller's
        // username, client_id and audience=api.
        assertEquals(form, forms.single().entries().associate { it.key to it.value.single() })
    }

    @Test
    fun `extension grant failures surface as TokenRequest maps them`() = runBlocking {
        val (_, client) = tellelioWithClient()
        // Sets the engine's answer to one body and status and returns what the grant throws, or
        // null.
        suspend fun failure(body: String, status: HttpStatusCode = HttpStatusCode.OK, parameters: Map<String, String> = emptyMap()): Throwable? {
            answer = { respondJson(body, status) }
            return runCatching { client.extensionGrantRequest("password", parameters) }.exceptionOrNull()
        }
        val bearer = """{"access_token":"at","token_type":"Bearer"}"""
        // A Bearer response without id_token fails with IllegalArgumentException "ID Token is
        // null".
        assertEquals("ID Token is null", assertInstanceOf(IllegalArgumentException::class.java, failure(bearer)).message)
        // The test expects IllegalArgumentException as well when the caller passes its own
        // audience.
        assertInstanceOf(IllegalArgumentException::class.java, failure(bearer, parameters = mapOf("audience" to "x")))
        // The test expects token_type mac to be refused with reason InvalidResponse.
        val mac = assertInstanceOf(ResponseException::class.java, failure("""{"access_token":"at","token_type":"mac"}"""))
        assertEquals(ResponseException.Reason.InvalidResponse, mac.reason)
        // An OAuth error body with status 400 becomes OAuthResponseException carrying all three
        // fields and the status.
        val oauth = failure("""{"error":"invalid_grant","error_description":"bad","error_uri":"https://e.test"}""", HttpStatusCode.BadRequest)
        with(assertInstanceOf(OAuthResponseException::class.java, oauth)) {
            assertEquals(listOf("invalid_grant", "bad", "https://e.test", 400), listOf(error, errorDescription, errorUri, statusCode))
        }
        // A failing status whose body has no error field becomes ResponseException with reason
        // HttpError.
        val noError = failure("""{"message":"down"}""", HttpStatusCode.ServiceUnavailable)
        assertEquals(ResponseException.Reason.HttpError, assertInstanceOf(ResponseException::class.java, noError).reason)
        // An engine that throws gives no response at all, which the test expects as
        // RequestException.
        answer = { throw IOException("unreachable") }
        assertInstanceOf(RequestException::class.java, runCatching { client.extensionGrantRequest("password", emptyMap()) }.exceptionOrNull())
        // runBlocking returns its lambda's last value; ending on Unit keeps the test method void,
        // as JUnit requires.
        Unit
    }

    @Test
    fun `sign-in opens the authorization endpoint, answers the redirect and stores the tokens`() = runBlocking {
        val html = ResponseHtml("<p>signed in</p>")
        // The first two options set the redirect path and the page, and later assertions check
        // both.
        val (tellelio, client) = tellelioWithClient(DesktopOptions("/my-callback", html, browserLauncher = browser))
        // signIn returns only after the fake browser's redirect and the code exchange, so launched
        // and pages already hold this flow's entries.
        val tokens = client.signIn()
        val url = launched.receive()
        val redirectUri = url.parameters["redirect_uri"]!!
        assertEquals(listOf("code", "cid", "openid", nonce), url.parameters.values("response_type", "client_id", "scope", "nonce"))
        // The redirect URI sent to the provider ends in the configured path.
        assertEquals("/my-callback", Url(redirectUri).encodedPath)
        // The loopback server answered the browser with the configured page.
        assertEquals(html.html, pages.receive())
        // The code c1 from the redirect and the same redirect URI go in the one token request.
        assertEquals(listOf("authorization_code", "c1", redirectUri), forms.single().values("grant_type", "code", "redirect_uri"))
        // Only tokens remain, because run's cleanup removed the flow state.
        assertEquals(Snapshot(tokens), tellelio.snapshotStore.observe("k").first())
    }

    @Test
    fun `sign-in fails on another nonce, an error redirect, and no redirect in time`() = runBlocking {
        // A one-second redirectTimeout keeps the no-redirect case short.
        val (tellelio, client) = tellelioWithClient(DesktopOptions(browserLauncher = browser, redirectTimeout = 1.seconds))
        suspend fun failure() = runCatching { client.signIn() }.exceptionOrNull()
        // The ID token carries nonce n rather than the flow's random nonce, so the nonce check
        // throws ResponseException.
        answer = { respondJson("""{"access_token":"at","token_type":"Bearer","id_token":"${jwt("""{"sub":"a","nonce":"n"}""")}"}""") }
        assertInstanceOf(ResponseException::class.java, failure())
        // The provider redirects back with an error, which run turns into OAuthResponseException
        // before any token request.
        redirectQuery = { "error=access_denied&state=${it["state"]}" }
        assertEquals("access_denied", assertInstanceOf(OAuthResponseException::class.java, failure()).error)
        // No redirect arrives; the test expects the timeout to end the flow with
        // AuthFlowException.
        redirectQuery = { null }
        assertInstanceOf(AuthFlowException::class.java, failure())
        // None of the failures stored tokens, and each run cleared its flow state.
        assertEquals(Snapshot(), tellelio.snapshotStore.observe("k").first())
    }

    @Test
    fun `sign-out opens the end-session endpoint with the ID token and clears the tokens`() = runBlocking {
        val (tellelio, client) = tellelioWithClient()
        // Signs in first so that there is a raw ID token to send as id_token_hint.
        val idToken = client.signIn().rawIdToken
        // Drains the sign-in launch and page so that the next receives see the sign-out's.
        launched.receive()
        pages.receive()
        client.signOut()
        val url = launched.receive()
        assertEquals(listOf("/endsession", idToken), listOf(url.encodedPath, url.parameters["id_token_hint"]))
        // With no page in the options, the default end-session page is served.
        assertEquals(ResponseHtml.defaultEndSession.html, pages.receive())
        assertNull(tellelio.snapshotStore.observe("k").first()?.tokens)
    }

    @Test
    fun `user-agent responses complete, cancel or fail the waiting flow, and only for its state`() = runBlocking {
        // The browser never follows the redirect, so only the handler calls below can end each
        // flow.
        redirectQuery = { null }
        val (tellelio, client) = tellelioWithClient()
        val handler = tellelio.authFlowUserAgentResponseHandler
        // signIn runs in a separate scope on Default, so this coroutine can drive the handler
        // while it waits.
        val scope = CoroutineScope(Dispatchers.Default)
        val signIn = scope.async { client.signIn() }
        val url = launched.receive()
        val state = url.parameters["state"]!!
        // A response and a cancel for another state change nothing, and the waiting flow's result
        // stays null.
        handler.onResponse("k", "${url.parameters["redirect_uri"]}?code=c1&state=other")
        handler.onCancel("k", "other")
        assertNull(tellelio.snapshotStore.getForState(state)!!.ephemeralFlowState!!.result)
        handler.onResponse("k", "${url.parameters["redirect_uri"]}?code=c1&state=$state")
        // The code exchange uses the default answer, whose nonce is the launched one.
        assertEquals("alice", signIn.await().idToken?.sub)

        val cancelled = scope.async { client.signIn() }
        handler.onCancel("k", launched.receive().parameters["state"]!!)
        // A cancel for the current state ends signIn with CancellationException.
        assertInstanceOf(CancellationException::class.java, runCatching { cancelled.await() }.exceptionOrNull())
        val failed = scope.async { client.signIn() }
        // An error for the current state ends signIn with AuthFlowException carrying the message.
        handler.onError("k", launched.receive().parameters["state"]!!, "msg")
        assertEquals("msg", assertInstanceOf(AuthFlowException::class.java, runCatching { failed.await() }.exceptionOrNull()).message)
    }

    /** A DataStore over [file] that lives in [scope], so that a test can end it and open the file again. */
    private fun dataStore(scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())): DataStore<Preferences> =
        PreferenceDataStoreFactory.createWithPath(scope = scope) { file.toOkioPath() }

    /** An unsigned JWT whose payload is [claims]. */
    private fun jwt(claims: String): String =
        listOf("""{"alg":"none"}""", claims, "sig").joinToString(".") {
            // Every part is base64url without padding, and the last part is the literal sig.
            // decodeIdToken reads only the payload, so the unsigned token still decodes.
            Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(it.encodeToByteArray())
        }

    /**
     * Endpoints on a test host that no request reaches: the mock engine answers token calls, and
     * the fake browser only follows redirects.
     */
    private val metadata = Client.Metadata("https://idp.test/authorize", "https://idp.test/token", "https://idp.test/endsession")

    private fun MockRequestHandleScope.respondJson(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))
}
