package cn.evvonia.cherrycall.testing

import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/**
 * The platform stand-in (stubs/server), which the build starts before the tests on the port in
 * the `stub.port` property; the tests' JVM trusts its certificate through the trust store settings
 * in the pom's test argLine.
 */
object StubServer {
    val port: Int by lazy {
        val port = System.getProperty("stub.port").toInt()
        val deadline = System.currentTimeMillis() + 20_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "stub server is not up on $port" }
            Thread.sleep(100)
        }
        port
    }

    /** `user@127.0.0.1:<port>`, the account form the login screen takes. */
    fun account(user: String) = "$user@127.0.0.1:$port"

    /** Calls the stand-in directly, outside the app: the status and body of [method] [path]. */
    fun request(method: String, path: String, token: String = "", body: String? = null): Pair<Int, String> {
        val c = URL("https://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-XTRA-AUTH-ID", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            val type = if (body.startsWith("{")) "application/json" else "application/x-www-form-urlencoded"
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to stream.bufferedReader().use { it.readText() }
    }
}
