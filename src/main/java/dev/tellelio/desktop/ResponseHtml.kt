/*
 * The html string is written unchanged as the UTF-8 body of the matching loopback response.
 */
package dev.tellelio.desktop

/**
 * The page that the loopback server sends to the browser once the redirect arrives.
 */
public data class ResponseHtml(val html: String) {
    public companion object {
        public val defaultAuthorization: ResponseHtml =
            ResponseHtml("<!DOCTYPE html><html><body><p>Sign-in is done. You can close this window.</p></body></html>")

        public val defaultEndSession: ResponseHtml =
            ResponseHtml("<!DOCTYPE html><html><body><p>You are signed out. You can close this window.</p></body></html>")
    }
}
