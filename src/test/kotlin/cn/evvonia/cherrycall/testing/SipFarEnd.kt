package cn.evvonia.cherrycall.testing

import android.os.Looper
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.db.AppDatabase
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.sip.SipManager
import com.evvonia.cherrysip.CherrySipSDK
import com.evvonia.cherrysip.baresip.CherrySipStatus
import com.evvonia.cherrysip.baresip.UserAgent
import com.evvonia.cherrysip.managers.CherrySipManager
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The far end of the SIP tests, once per JVM: the test registrar (target/native/registrar, users
 * 1001:pw1, 1002:pw2, 1003:pw3, on the platform stand-in's SIP address, the pom's stub.sip) and Debian's baresip as 1002 (audio only, SIP trace on, commands on stdin),
 * all on 127.0.0.1. [start] also starts the SDK as the app does when no test has started it yet.
 */
object SipFarEnd {
    const val DOMAIN = "cherry.test"
    private val procs = CopyOnWriteArrayList<Far>()
    private val dir: File by lazy { Files.createTempDirectory("cherrysip-far").toFile() }
    val regPort = System.getProperty("stub.sip").substringAfterLast(':').toInt()
    lateinit var registrar: Far
        private set
    lateinit var baresip: Far
        private set
    /** More to print when a wait fails. */
    var detail: () -> String = { "" }

    /** A child process: its output is kept, commands go to its stdin. */
    class Far(cmd: List<String>) {
        private val p = ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start()
        val out = StringBuffer()

        init {
            procs.add(0, this)
            thread(isDaemon = true) { runCatching { p.inputStream.bufferedReader().forEachLine { out.append(it).append('\n') } } }
        }

        fun send(line: String) = p.outputStream.run { write("$line\n".toByteArray()); flush() }
        fun stop() = p.destroy().also { if (!p.waitFor(3, SECONDS)) p.destroyForcibly().waitFor(3, SECONDS) }
    }

    fun freePort(): Int {
        while (true) {
            val port = DatagramSocket(0).use { it.localPort }
            if (runCatching { ServerSocket(port).close() }.isSuccess) return port
        }
    }

    @Synchronized
    fun start() {
        if (procs.isEmpty()) {
            Runtime.getRuntime().addShutdownHook(Thread { procs.forEach { it.stop() }; dir.deleteRecursively() })
            val bin = System.getProperty("java.library.path").split(File.pathSeparator)
                .map { File(it, "registrar") }.firstOrNull { it.canExecute() } ?: File("target/native/registrar")
            registrar = Far(listOf(bin.absolutePath, "-l", "127.0.0.1:$regPort", "-v", "1001:pw1", "1002:pw2", "1003:pw3"))
            val modules = (listOf(File("/usr/lib")) + (File("/usr/lib").listFiles()?.toList() ?: emptyList()))
                .map { File(it, "baresip/modules") }.first { File(it, "g711.so").exists() }
            File(dir, "config").writeText(listOf("sip_listen 127.0.0.1:${freePort()}", "module_path $modules",
                "module stdio.so", "module g711.so", "module ausine.so", "module aufile.so",
                "audio_player aufile,/dev/null", "audio_source ausine,440", "audio_alert aufile,/dev/null",
                "ausrc_srate 48000", "auplay_srate 48000", "ausrc_channels 2",
                "module_app account.so", "module_app menu.so").joinToString("\n", postfix = "\n"))
            File(dir, "accounts").writeText("<sip:1002@$DOMAIN>;auth_pass=pw2;outbound=\"sip:127.0.0.1:$regPort\";regint=60\n")
            awaitOut(registrar, "listening on")
            baresip = Far(listOf("baresip", "-s", "-f", dir.absolutePath))
            awaitOut(registrar, "1002 registered")
        }
        if (CherrySipManager.cherrySipStatus != CherrySipStatus.STARTED) {
            val app = RuntimeEnvironment.getApplication()
            if (app is CherryCallApplication) app.startProcess() // a no-op once it ran
            else if (CherrySipManager.cherrySipStatus == CherrySipStatus.INIT) {
                CherrySipSDK.initLogUtil(app, false)
                CherrySipSDK.initCherrySip(app, emptyMap())
                CherrySipManager.startCherrySip()
            }
            await("SDK started") { CherrySipManager.cherrySipStatus.takeIf { it == CherrySipStatus.STARTED } }
        }
    }

    /**
     * Account 1001 as the settings screen adds a SIP account (SipManager.addOneSipAccountAndRegister,
     * outbound the test registrar), registered once per JVM; its UA.
     */
    fun appUa(): UserAgent {
        start()
        runBlocking { SipManager.fillSipList() }
        val ua = SipManager.sipUAList.firstOrNull { it.account.aor == AOR_1001 }
        if (ua != null && uaRegistered && SipManager.sipList.value.any { it.domain == DOMAIN }) return ua
        val mark = registrar.out.length
        SipManager.addOneSipAccountAndRegister("Alice", DOMAIN, "1001", "pw1", "127.0.0.1", "$regPort", {})
        awaitOut(registrar, "1001 registered", mark)
        uaRegistered = true
        return await("1001 in sipUAList") { SipManager.sipUAList.firstOrNull { it.account.aor == AOR_1001 } }
    }

    /**
     * Ann (3001) and Ben (30011) of x.test, whose numbers share a prefix, as the only SIP accounts;
     * their agents (not registered) stand in sipUAList, Ben's first. [dropAgents] ends them.
     */
    fun prefixAgents(): List<UserAgent> {
        start()
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).sipAccountDao()
        runBlocking {
            dao.getAllAccount().forEach { dao.delete(it) }
            listOf("Ann" to "3001", "Ben" to "30011").forEach { (name, extn) ->
                dao.insert(SipAccount(registerName = name, account = extn, domain = "x.test", server = "127.0.0.1", port = "9"))
            }
            SipManager.fillSipList()
        }
        return listOf("30011", "3001").map { extn ->
            UserAgent.uaAlloc("<sip:$extn@x.test>;regint=0")
            await("the agent of $extn") { UserAgent.ofAor("sip:$extn@x.test") }.also { SipManager.sipUAList.add(it) }
        }
    }

    fun dropAgents(agents: List<UserAgent>) = agents.forEach {
        SipManager.sipUAList.remove(it)
        if (SipManager.currentUa === it) SipManager.currentUa = null
        it.remove()
        it.destroy()
    }

    private const val AOR_1001 = "sip:1001@$DOMAIN"
    private var uaRegistered = false

    /** Waits for get() to give non-null, running the main looper meanwhile (its clock too). */
    fun <T : Any> await(what: String, seconds: Int = 10, get: () -> T?): T {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            get()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        fail("no $what in $seconds s\n${detail()}\n${procs.joinToString("\n") { it.out }}")
        throw AssertionError()
    }

    fun until(what: String, seconds: Int = 10, cond: () -> Boolean) = await(what, seconds) { cond().takeIf { it } }

    fun awaitOut(p: Far, text: String, since: Int = 0) = await("'$text'") { p.out.indexOf(text, since).takeIf { it >= 0 } }
}
