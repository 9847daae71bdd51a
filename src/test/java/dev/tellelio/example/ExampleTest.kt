/*
 * Runs the example's main against an in-process MockOAuth2Server and a temporary folder, then
 * checks the three printed lines.
 */
package dev.tellelio.example

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import no.nav.security.mock.oauth2.MockOAuth2Server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExampleTest {
    @Test
    fun `the example signs in, runs a password grant and signs out against the stand-in provider`(@TempDir dir: Path) {
        val server = MockOAuth2Server().apply { start() }
        val stdout = System.out
        // Output is captured by swapping System.out, which the finally block restores even if main
        // throws.
        val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
        try {
            // The trailing slash is trimmed because main appends "/authorize" and the other paths
            // itself.
            main(arrayOf(server.issuerUrl("default").toString().trimEnd('/'), "$dir"))
        } finally {
            System.setOut(stdout)
            server.shutdown()
        }
        val lines = out.toString().lines()
        // The sign-in subject is a 36-character string of hex digits and dashes.
        assertTrue(Regex("signed in as: [0-9a-f-]{36}").matches(lines[0]), lines[0])
        // The access token is a JWT, so it begins with "ey".
        assertTrue(lines[1].startsWith("password grant: subject alice, access token ey"), lines[1])
        assertEquals("tokens after sign-out: null", lines[2])
    }
}
