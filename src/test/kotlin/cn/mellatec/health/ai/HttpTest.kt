package cn.mellatec.health.ai

import cn.mellatec.health.Stub
import cn.mellatec.health.data.Prefs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    @Test
    fun errorBodyBecomesApiErrorAndAuthRequiredResetsTheSession() = runBlocking {
        Stub.point()
        // well formed and far from expiry, so the app keeps it, but not signed by the server
        val forged = jwt(System.currentTimeMillis() / 1000 + 30 * 86400)
        Prefs.setString("tg.auth.jwt", forged)
        Auth.ensureSession()

        try {
            Http.post("chat-summary", buildJsonObject { }); fail()
        } catch (e: ApiError) {
            assertEquals(Triple(401, "登录状态已失效，请重试", "AUTH_REQUIRED"), Triple(e.status, e.message, e.code))
        }
        assertEquals(forged, Prefs.string("tg.auth.jwt"))

        // the report services reset the session on AUTH_REQUIRED, and still report the failure
        try {
            CheckupSourceService.send("13800000000"); fail()
        } catch (e: CheckupSourceFailure) {
            assertEquals("AUTH_REQUIRED", e.code)
        }
        val fresh = Prefs.string("tg.auth.jwt")
        assertNotEquals(forged, fresh)
        assertEquals(fresh, Auth.accessToken())
        assertTrue(Http.post("chat-summary", buildJsonObject { }).containsKey("summary"))
    }
}
