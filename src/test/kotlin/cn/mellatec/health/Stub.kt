package cn.mellatec.health

import cn.mellatec.health.data.Prefs
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Brings up the stand-in server (stubs/server.py) once per test JVM, over HTTPS on 127.0.0.1 with
 * the certificate that res.sh made and surefire's trust store holds, and points the app at it
 * through the `tg.server.url` setting. OTP codes that it "sends" are read off its log.
 */
object Stub {
    val otps = ConcurrentHashMap<String, String>()

    val url: String by lazy {
        val dir = System.getProperty("stub.dir") ?: "target/stub"
        val p = ProcessBuilder("python3", "stubs/server.py", "--certdir", dir).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val ready = CountDownLatch(1)
        var port = ""
        Thread {
            p.inputStream.bufferedReader().forEachLine { line ->
                val w = line.split(" ")
                when (w[0]) {
                    "port" -> { port = w[1]; ready.countDown() }
                    "otp" -> otps[w[1]] = w[2]
                }
            }
        }.apply { isDaemon = true }.start()
        check(ready.await(20, TimeUnit.SECONDS)) { "stubs/server.py did not start" }
        "https://127.0.0.1:$port/tg"
    }

    /** Points the app at the stand-in (or, with [up] false, at a port where nothing listens). */
    fun point(up: Boolean = true) = Prefs.setString("tg.server.url", if (up) url else "https://127.0.0.1:9/tg")

    fun otp(phone: String): String {
        repeat(100) { otps[phone]?.let { return it }; Thread.sleep(50) }
        error("no OTP sent to $phone")
    }
}
