/*
 * Checks RuntimeClient against a RuntimeStub started fresh for each test, and in one test against
 * a bare HttpServer that answers every path with a 404 and no body. Tests sign accounts in on the
 * stub through signedIn and call the client with those identities. They then assert on status
 * codes, parsed error bodies, the stub's request log and the callbacks of streamed turns. thrownBy
 * is the shared way to demand one exception type, and streamTurn fixes every argument of a
 * streamed turn except the account, the collecting lists and a hook.
 */
package com.obtenor.android

import com.obtenor.stub.RuntimeStub
import com.obtenor.stub.StubConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RuntimeClient's transport rules (headers, scope, errors, refusal, streaming) against the stub. */
@RunWith(RobolectricTestRunner::class)
class RuntimeClientTransportTest {
    private lateinit var stub: RuntimeStub
    /**
     * JUnit 4 makes a new instance of the test class for each test method, so every test gets its
     * own RuntimeClient and no in-flight state carries over.
     */
    private val client = RuntimeClient()
    private val deviceContext = DeviceContext("2026-12-16T21:00:00Z", "UTC", "en-US", null, null)

    @Before
    fun startStub() {
        stub = RuntimeStub.start()
    }

    @After
    fun closeStub() {
        stub.close()
    }

    private fun restartStub(config: StubConfig) {
        stub.close()
        stub = RuntimeStub.start(config)
    }

    /**
     * The password is derived from the name, so signing the same name in twice gives the same
     * password. The identity's fields are filled in the order device id, user id, memory scope,
     * access token.
     */
    private fun signedIn(name: String): AccountIdentity {
        val account = stub.signIn(name, "pass-$name-123")
        return AccountIdentity("device-$name", account.userId, account.memoryScope, account.accessToken)
    }

    /**
     * Catches every Throwable, including cancellation, so a test can demand exactly one type: a
     * different type is rethrown as an AssertionError that keeps the original as its cause.
     */
    private inline fun <reified T : Throwable> thrownBy(block: () -> Unit): T {
        try {
            block()
        } catch (error: Throwable) {
            if (error is T) return error
            throw AssertionError("expected ${T::class.simpleName}, got $error", error)
        }
        fail("expected ${T::class.simpleName}, nothing was thrown")
        // Never reached, because fail always throws; this throw only gives the function a value of
        // type T on every path.
        throw IllegalStateException()
    }

    /**
     * The onStatus hook runs after each status text has been appended to statuses, so a test can
     * react to the first status as soon as it is recorded.
     */
    private suspend fun streamTurn(
        account: AccountIdentity,
        statuses: MutableList<String>,
        deltas: MutableList<String>,
        onStatus: () -> Unit = {},
    ): RuntimeResponse = client.respondStream(
        stub.baseUrl, "Hello, how are you today?", deviceContext, account, "chat-1",
        AccountMode.Registered, null, "device-1", JSONArray(), "req-1",
        onStatusText = { statuses += it; onStatus() },
        onDeltaText = { deltas += it },
    )

    @Test
    fun bearerHeaderIsSentOnlyWhenATokenIsSet() = runBlocking {
        val alice = signedIn("alice")
        // With the token, the account's own scope is served.
        client.saveGoal(stub.baseUrl, alice, "Run 5k")
        assertEquals(listOf("Run 5k"), client.goals(stub.baseUrl, alice).map { it.title })
        // Without it, the same scope is refused: the header is what authorizes.
        val unauthorized = thrownBy<RuntimeHttpException> { client.goals(stub.baseUrl, alice.copy(accessToken = "")) }
        // Same user id and scope, but with an empty token, so only the missing bearer header
        // separates this call from the one above.
        assertEquals(401, unauthorized.statusCode)
        // With the token, another user's scope is refused, and the server's error body reaches the caller.
        val bob = signedIn("bob")
        // Keeps alice's token but names bob's user id and scope, so the server sees a valid token
        // for a scope it does not own.
        val refused = thrownBy<RuntimeHttpException> { client.goals(stub.baseUrl, alice.copy(userId = bob.userId, memoryScope = bob.memoryScope)) }
        assertEquals(403, refused.statusCode)
        assertEquals("scope_mismatch", JSONObject(refused.responseText).getString("error"))
        // A guest has no token; a blank "Bearer " header would be refused by the server.
        val guest = AccountIdentity("device-guest", "guest-1", "guest", "")
        assertEquals(emptyList<GoalItem>(), client.goals(stub.baseUrl, guest))
    }

    @Test
    fun commerceErrorBecomesAvatarCommerceExceptionWithServerCode() = runBlocking {
        val alice = signedIn("alice")
        val body = JSONObject().put("sku", "no_such_sku").put("request_key", "key-1")
        val error = thrownBy<AvatarCommerceException> {
            // The unknown sku makes the server answer with an error, and the client turns it into
            // an AvatarCommerceException carrying the server's code and HTTP status.
            client.avatarCommerce(stub.baseUrl, alice, "POST", "/engagement/benefits/redeem", body)
        }
        assertEquals("benefit_not_found", error.code)
        assertEquals(404, error.status)
    }

    @Test
    fun a404WithNoBodyStillReadsAsNotFound() = runBlocking {
        // A server that lacks these endpoints may answer 404 with no body at all.
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 in sendResponseHeaders means no response body, so the client sees a 404
        // with nothing to parse.
        bare.createContext("/") { exchange -> exchange.sendResponseHeaders(404, -1); exchange.close() }
        bare.start()
        try {
            // The server was created on port 0, so the OS chose a free port, and the port it chose
            // is read back here.
            val baseUrl = "http://127.0.0.1:${bare.address.port}"
            // A body-less 404 on the release lookup gives the client's fallback value instead of
            // an exception.
            assertEquals(fallbackAndroidReleaseInfo(), client.latestAndroidRelease(baseUrl))
            val stream = thrownBy<RuntimeHttpException> {
                client.respondStream(
                    baseUrl, "Hello", deviceContext, AccountIdentity("device-1", "user-1", "scope-1", ""), "chat-1",
                    AccountMode.Registered, null, "device-1", JSONArray(), "req-1", onStatusText = {}, onDeltaText = {},
                )
            }
            assertEquals(404, stream.statusCode)
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges, even if an
            // assertion above failed.
            bare.stop(0)
        }
    }

    @Test
    fun minorProtectionGateRefusesBeforeAnyRequestIsSent() = runBlocking {
        val alice = signedIn("alice")
        val logged = stub.requestLog.size
        // The lambda passed to the constructor answers false, which makes the client refuse every
        // call.
        val gated = RuntimeClient { false }
        thrownBy<CancellationException> { gated.goals(stub.baseUrl, alice) }
        // An unchanged request-log size proves that the refusal happened before any request
        // reached the stub.
        assertEquals(logged, stub.requestLog.size)
    }

    @Test
    fun cancelInFlightAbortsARunningStream() = runBlocking {
        // A 500 ms gap between streamed events leaves time to cancel after the first status and
        // before any delta.
        restartStub(StubConfig(streamGapMs = 500))
        val alice = signedIn("alice")
        val firstStatus = CountDownLatch(1)
        // The stream's callbacks run on an IO thread while the test thread reads the list
        // afterwards, so a thread-safe list is used.
        val deltas = CopyOnWriteArrayList<String>()
        // The stream runs on Dispatchers.IO because the latch await below blocks the runBlocking
        // thread; on that same thread the stream could never send its first status.
        val turn = async(Dispatchers.IO) {
            // runCatching turns the cancellation into a failed Result, so await returns it instead
            // of throwing.
            runCatching { streamTurn(alice, CopyOnWriteArrayList(), deltas) { firstStatus.countDown() } }
        }
        // Waits at most 10 seconds; if no status arrives in that time, the test fails here instead
        // of hanging.
        assertTrue(firstStatus.await(10, TimeUnit.SECONDS))
        client.cancelInFlight()
        val outcome = turn.await()
        assertTrue("a cancelled stream must not complete: $outcome", outcome.isFailure)
        // No delta may arrive once the stream is cancelled between the first status and the first
        // delta.
        assertEquals(emptyList<String>(), deltas)
    }

    @Test
    fun streamDeliversStatusAndDeltaTextAndTheFinalReply() = runBlocking {
        val alice = signedIn("alice")
        val statuses = mutableListOf<String>()
        val deltas = mutableListOf<String>()
        val reply = streamTurn(alice, statuses, deltas)
        assertEquals("accepted", statuses.first())
        assertTrue(deltas.isNotEmpty())
        assertEquals(reply.text, deltas.last())
        // Diagnostic fields arrive under "metadata" of the done event and are still read.
        assertEquals(false, reply.llmUsed)
        // These counts and flags come from the stub's done event; the test only checks that the
        // client still reads them.
        assertEquals(2, reply.historyMessageIds.size)
    }
}
