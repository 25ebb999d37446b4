/*
 * Runs a JDK HttpServer on a free loopback port. It adds every incoming request to requests and
 * answers each one with the current status, content type and reply text. Tests set the reply
 * before a call and read last after the call returns.
 */
package net.belteria.ticketing.http

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A local HTTP server on a free port: records each request and answers with the reply a test sets. */
class TestServer : AutoCloseable {
    class Request(val method: String, val path: String, val query: String?, val authorization: String?, val contentType: String?, val body: String)

    var status = 200
    var contentType = "application/json"
    var reply = "{}"
    val requests = mutableListOf<Request>()
    /**
     * last throws NoSuchElementException if no request has arrived yet.
     */
    val last get() = requests.last()

    /**
     * Port 0 asks the system for a free port, and baseUrl reads the bound port back from the
     * server address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += Request(
                exchange.requestMethod,
                exchange.requestURI.rawPath,
                exchange.requestURI.query,
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestHeaders.getFirst("Content-Type"),
                exchange.requestBody.readBytes().decodeToString()
            )
            val bytes = reply.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", contentType)
            // The byte length, not the character count, is sent as the content length, so replies
            // with non-ASCII text are framed to their real size.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    fun url(path: String) = baseUrl + path

    /** Sets the next reply. */
    fun reply(body: String, status: Int = 200) {
        this.reply = body
        this.status = status
    }

    /**
     * A delay of 0 stops the server at once, without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}
