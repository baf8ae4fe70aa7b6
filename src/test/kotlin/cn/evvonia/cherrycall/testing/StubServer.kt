package cn.evvonia.cherrycall.testing

import java.net.Socket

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
}
