/*
 * Checks when Auth renews a stored token, using the server Stub points at. A token with two days
 * left is kept as it is, while one that expires a minute short of a day is replaced by a new
 * anonymous session, whose token and user id are written to Prefs.
 */
package cn.mellatec.health.ai

import android.util.Base64
import cn.mellatec.health.Stub
import cn.mellatec.health.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A JWT whose payload holds [exp] (seconds), signed with [sig]. */
fun jwt(exp: Long, sig: String = "c2ln"): String {
    // URL-safe, unpadded, unwrapped Base64 gives the segment form a JWT uses, so the payload's exp
    // can be read back; sig defaults to a fixed string, so the token is well formed but not one
    // the server issued.
    fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    return b64("""{"alg":"HS256","typ":"JWT"}""") + "." + b64("""{"sub":"u_test","exp":$exp}""") + "." + sig
}

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Test
    fun aTokenADayFromExpiryIsRenewedFromAuthAnon() = runBlocking {
        Stub.point()
        // exp is in seconds, so the millisecond clock is divided by 1000.
        val nowSec = System.currentTimeMillis() / 1000

        val twoDays = jwt(nowSec + 2 * 86400)
        Prefs.setString("tg.auth.jwt", twoDays)
        Auth.ensureSession()
        assertEquals(twoDays, Auth.accessToken())

        // now + 86340 s falls just inside one day of expiry, while now + 172800 s (two days) is
        // outside it; that gap is what separates the kept token from the renewed one.
        val nearExpiry = jwt(nowSec + 86400 - 60)
        Prefs.setString("tg.auth.jwt", nearExpiry)
        Auth.ensureSession()
        val renewed = Auth.accessToken()!!
        assertNotEquals(nearExpiry, renewed)
        assertEquals(renewed, Prefs.string("tg.auth.jwt"))
        // User ids from the anonymous session start with u_.
        assertTrue(Prefs.string("tg.auth.userId")!!.startsWith("u_"))
        // the stand-in's token has a week to run, so it is kept
        assertEquals(renewed, Auth.accessToken())
    }
}
