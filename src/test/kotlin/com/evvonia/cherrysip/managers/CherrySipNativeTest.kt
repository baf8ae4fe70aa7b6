package com.evvonia.cherrysip.managers

import android.app.Application
import android.os.Looper
import com.evvonia.cherrysip.CherrySipSDK
import com.evvonia.cherrysip.baresip.*
import com.evvonia.cherrysip.baresip.CallEventType as CE
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The SDK on the real native stand-in (target/native/libcherrysip.so, Api not shadowed), driven as
 * the app drives it: accounts register at the test registrar (target/native/registrar), calls go
 * through it to Debian's baresip, all on 127.0.0.1. The SDK is started once per JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CherrySipNativeTest {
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

    companion object {
        const val DOMAIN = "cherry.test"
        private val events = CopyOnWriteArrayList<Event>()
        private val procs = CopyOnWriteArrayList<Far>()
        private val dir: File by lazy { Files.createTempDirectory("cherrysip-native").toFile() }
        private val regPort = freePort()
        private var registrar: Far? = null
        private var baresip: Far? = null
        private var callUa: UserAgent? = null

        init { Runtime.getRuntime().addShutdownHook(Thread { stopFarEnds() }) }

        private fun freePort(): Int {
            while (true) {
                val port = DatagramSocket(0).use { it.localPort }
                if (runCatching { ServerSocket(port).close() }.isSuccess) return port
            }
        }

        /** What SipManager.createAndRegisterAOR builds (UDP). */
        fun accountLine(extn: String, pwd: String) = "\"$extn\" <sip:$extn@$DOMAIN>;auth_user=\"$extn\";" +
            "auth_pass=\"$pwd\";audio_codecs=opus/48000/1,PCMU/8000/1,PCMA/8000/1;" +
            "outbound=\"sip:127.0.0.1:$regPort;transport=udp\";video_codecs=H264;100rel=no;mwi=no;ptime=20;" +
            "regint=300;regq=0.5;pubint=0;inreq_allowed=yes;call_transfer=yes;extra=\"tel_provider=$DOMAIN;default_account=1\""

        @AfterClass @JvmStatic
        fun stopFarEnds() {
            procs.forEach { it.stop() } // the newest first
            procs.clear()
            dir.deleteRecursively()
        }
    }

    private val far get() = baresip!!

    @Before fun setUp() {
        if (baresip == null) startOnce()
        events.clear()
    }

    private fun startOnce() {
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
        awaitOut(registrar!!, "listening on", 0)
        baresip = Far(listOf("baresip", "-f", dir.absolutePath))
        awaitOut(registrar!!, "1002 registered", 0)

        // as CherryCallApplication.startProcess, with a sip_listen as its configParams give
        val app = RuntimeEnvironment.getApplication()
        CoroutineScope(Dispatchers.Default).launch { CherrySipManager.eventFlow.collect { events += it } }
        CherrySipSDK.initLogUtil(app, false)
        CherrySipSDK.initCherrySip(app, mapOf("sip_listen" to "127.0.0.1:${freePort()}"))
        CherrySipManager.startCherrySip()
        await("SDK started") { CherrySipManager.cherrySipStatus.takeIf { it == CherrySipStatus.STARTED } }
    }

    @After fun tearDown() {
        CherrySipManager.calls.toList().forEach { it.hangup() }
        baresip?.send("/hangup")
        await("no call left") { CherrySipManager.calls.isEmpty().takeIf { it } }
    }

    private fun <T : Any> await(what: String, get: () -> T?): T {
        val end = System.nanoTime() + 10_000_000_000
        while (System.nanoTime() < end) {
            get()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        fail("no $what in 10 s\nevents: $events\n${procs.joinToString("\n") { it.out }}")
        throw AssertionError()
    }

    private fun awaitOut(p: Far, text: String, since: Int) = await("'$text'") { p.out.indexOf(text, since).takeIf { it >= 0 } }

    private fun uaEvent(type: UaEventType, extn: String) = await("$type of $extn") {
        events.filterIsInstance<UserAgentEvent>().firstOrNull { it.revt == type && it.uap?.account?.aor == "sip:$extn@$DOMAIN" }
    }.uap!!

    private fun callEvent(type: CE, match: (Call?) -> Boolean) =
        await("$type") { events.filterIsInstance<CallEvent>().lastOrNull { it.cevt == type && match(it.call) } }

    /** Account 1001, registered once, for the calls. */
    private fun callUa(): UserAgent = callUa ?: run {
        CherrySipManager.register(accountLine("1001", "pw1"))
        uaEvent(UaEventType.REGISTERED, "1001").also { callUa = it }
    }

    /** Dials 1002 as SipManager.makeAudioCall does; it rings at the far end. */
    private fun dial(since: Int): Call {
        val call = CherrySipManager.callDial("1002", CallType.Audio, null, emptyList(), callUa())!!
        callEvent(CE.CALL_OUTGOING) { it === call }
        callEvent(CE.CALL_RINGING) { it === call }
        awaitOut(far, "Incoming call from", since)
        assertTrue(call.peerUri, call.peerUri.startsWith("sip:1002@$DOMAIN"))
        return call
    }

    @Test fun accountRegistersAndUnregisters() {
        val mark = registrar!!.out.length
        CherrySipManager.register(accountLine("1003", "pw3"))
        uaEvent(UaEventType.REGISTERING, "1003")
        val ua = uaEvent(UaEventType.REGISTERED, "1003")
        awaitOut(registrar!!, "1003 registered <sip:1003@127.0.0.1:", mark)

        ua.unregister() // as the app's UserAgent.deleteUa()
        assertSame(ua, uaEvent(UaEventType.UNREGISTRING, "1003"))
        awaitOut(registrar!!, "1003 unregistered", mark)

        CherrySipManager.register(accountLine("1009", "pw9")) // no such user there: 403
        uaEvent(UaEventType.REGISTER_FAILED, "1009")
    }

    @Test fun outgoingCallIsAnsweredSendsDigitAndAppHangsUp() {
        val mark = far.out.length
        val call = dial(mark)
        far.send("/accept")
        callEvent(CE.CALL_CONNECTED) { it === call }
        assertEquals(CallStatus.CONNECTED, call.status)
        assertEquals(0, call.sendDigit('5'))
        awaitOut(far, "received DTMF: '5'", mark)

        call.hangup() // SipManager.endCall(false)
        assertEquals("normal", callEvent(CE.CALL_DISCONNECTED) { it === call }.event)
        awaitOut(far, "session closed: Connection reset by peer", mark) // the BYE
        assertFalse(call.rejected)
    }

    @Test fun outgoingCallEndsFromFarEnd() {
        val refused = dial(far.out.length)
        far.send("/hangup") // refuses it while ringing
        assertEquals("486 Rejected", callEvent(CE.CALL_DISCONNECTED) { it === refused }.event)
        assertTrue(refused.rejected)

        val mark = far.out.length
        val call = dial(mark)
        far.send("/accept")
        callEvent(CE.CALL_CONNECTED) { it === call }
        far.send("/hangup") // BYE
        awaitOut(far, "terminate call", mark)
        val closed = callEvent(CE.CALL_DISCONNECTED) { it === call }
        assertTrue(closed.event, closed.event.startsWith("Connection reset by peer"))
        assertFalse(call.rejected)
        assertEquals(CallStatus.DISCONNECTED, call.status)
    }

    @Test fun incomingCallIsAnsweredThenRejectedOnSecondTry() {
        val ua = callUa()
        var mark = far.out.length
        far.send("/dial sip:1001@$DOMAIN")
        val msg = callEvent(CE.CALL_INVITE_INCOMING) { true }.eventData as SipMsg
        val call = callEvent(CE.CALL_INCOMING) { it?.sipMsg === msg }.call!!
        assertSame(ua, call.ua)
        assertEquals("in", call.dir)
        assertTrue(call.peerUri, call.peerUri.startsWith("sip:1002@$DOMAIN"))
        awaitOut(far, "180 Ringing", mark)
        call.audioAnswer() // SipManager.answerAudioCall
        callEvent(CE.CALL_CONNECTED) { it === call }
        awaitOut(far, "Call established", mark)
        far.send("/hangup")
        callEvent(CE.CALL_DISCONNECTED) { it === call }

        mark = far.out.length
        far.send("/dial sip:1001@$DOMAIN")
        val second = callEvent(CE.CALL_INCOMING) { it != null && it !== call }.call!!
        second.reject() // SipManager.endCall(true)
        assertEquals("rejected", callEvent(CE.CALL_DISCONNECTED) { it === second }.event)
        awaitOut(far, "486 rejected", mark)
        assertEquals(null, second.startTime)
    }
}
