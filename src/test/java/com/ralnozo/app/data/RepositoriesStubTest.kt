/*
 * Session state lives in two places, SessionHolder.user and the token storage, and these tests
 * check both after each call. The server is made unreachable by pointing apiBaseUrl at a port with
 * nothing listening, and expireAccessTokens makes the next authorised call get a 401, so the
 * refresh token has to be used.
 */
package com.ralnozo.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.StubRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Repositories against the stub server: session rules, token refresh, fallbacks, sign-in, job 24's calls. */
@RunWith(AndroidJUnit4::class)
class RepositoriesStubTest {
    @get:Rule val stub = StubRule()
    private val storage get() = ApiClient.tokenStorage!!
    /**
     * Port 1 on loopback normally has no listener, so connections fail and the server appears to
     * be down.
     */
    private val down = "http://127.0.0.1:1"

    @Test fun refreshProfileKeepsTheCachedUserOnFailuresAndDropsItOn401() = runBlocking {
        val guest = stub.login("guest@example.com", "guest123")
        storage.apiBaseUrl = down
        // A network failure keeps the cached user rather than clearing it.
        assertEquals(guest, Repositories.refreshProfile())
        assertEquals(guest, SessionHolder.user.value)

        storage.apiBaseUrl = stub.server.baseUrl
        // With no refresh token the 401 that follows expiry can't be recovered, so the user and
        // the access token are both cleared.
        storage.refreshToken = null
        stub.server.expireAccessTokens()
        assertNull(Repositories.refreshProfile())
        assertNull(SessionHolder.user.value)
        assertNull(storage.accessToken)
    }

    @Test fun a401IsRefreshedAndRetriedAndARefusedRefreshEndsTheSession() = runBlocking {
        val guest = stub.login("guest@example.com", "guest123")
        val expired = storage.accessToken
        stub.server.expireAccessTokens()
        // force sends the call to the server; the 401 leads to a refresh and a retry, which stores
        // a new access token.
        assertEquals(guest, Repositories.refreshProfile(force = true))
        assertNotEquals(expired, storage.accessToken)

        stub.server.expireAccessTokens()
        // The server does not know this refresh token, so the refresh itself gets a 401 and the
        // session ends.
        storage.refreshToken = "forged"
        val e = runCatching { Repositories.generateTelegramCode() }.exceptionOrNull() as ApiException
        assertEquals(401, e.code)
        assertNull(Repositories.refreshProfile())
        assertNull(SessionHolder.user.value)
        assertNull(storage.refreshToken)
    }

    @Test fun unreadCountVersionAndCommentOptionsFallBackWhenTheServerIsDown() = runBlocking {
        storage.apiBaseUrl = down
        assertEquals(0, Repositories.getUnreadCount())
        assertNull(Repositories.getVersionInfo())
        assertEquals(Repositories.DEFAULT_PHOTO_COMMENTS, Repositories.getPublicPhotoCommentOptions())
    }

    @Test fun oauthAndSberSignInTheUserTheServerNames() = runBlocking {
        // Signing in with an existing user's email selects that user and also sets the session
        // user.
        assertEquals("guest", Repositories.oauthLogin("google", "guest@example.com").username)
        assertEquals("guest", SessionHolder.user.value?.username)
        // A name that belongs to no user creates a new user whose email is built from the name and
        // the provider.
        assertEquals("newbie@yandex.example", Repositories.oauthLogin("yandex", "newbie").email)
        assertEquals("owner", Repositories.sberOAuth("owner").username)
        // After the Sber sign-in, the profile fetched from the server is the owner's.
        assertEquals("owner", Repositories.refreshProfile(force = true)?.username)
        // Signing in with vk fails with code 400.
        val e = runCatching { Repositories.oauthLogin("vk", "owner") }.exceptionOrNull() as ApiException
        assertEquals(400, e.code)
    }

    @Test fun job24CallsReachTheirEndpoints() = runBlocking {
        assertTrue("Общий вид" in Repositories.getPublicConfig().photo_comment_options)
        stub.login("guest@example.com", "guest123")
        val review = Repositories.createReview(1, 4, "Хорошо")
        // Two hours, 10:00 to 12:00, so the duration is 120 minutes.
        val booking = Repositories.createBooking(BookingCreate(1, "2031-05-10T10:00:00", "2031-05-10T12:00:00", 120))

        stub.login("owner@example.com", "owner123")
        assertEquals("Спасибо", Repositories.replyToReview(review.id, "Спасибо").reply)
        assertEquals("Спасибо", Repositories.getReviews(1).single { it.id == review.id }.reply)
        // Moving the booking by three hours keeps its 120-minute length.
        val moved = Repositories.adjustBooking(booking.id, "2031-05-10T13:00:00", "2031-05-10T15:00:00")
        assertEquals("2031-05-10T13:00:00" to 120, moved.start_time to moved.duration_minutes)
        val unread = Repositories.getUnreadCount()
        // first throws unless the owner has an unread notification, which the guest's calls above
        // must have produced.
        val note = Repositories.getNotifications().first { !it.is_read }
        assertTrue(Repositories.markRead(note.id).is_read)
        assertEquals(unread - 1, Repositories.getUnreadCount())
    }
}
