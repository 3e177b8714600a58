/*
 * The runtime server replacement's host API. RuntimeStub.start() serves every endpoint on
 * 127.0.0.1 at a free port inside the calling process; tests and the start command point the app
 * at [baseUrl] (see StubHost), read sent verification codes from [outbox], and call close().
 */
package com.obtenor.stub

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class RuntimeStub private constructor(val config: StubConfig) : AutoCloseable {
    val state = StubState()

    /** Verification codes the sign-in stand-in "sent". */
    val outbox = StubOutbox(config.printOutbox)

    /** "METHOD /path" of every request served, oldest first. */
    val requestLog: MutableList<String> = CopyOnWriteArrayList()

    private val server = StubServer(this)

    /** The HTTPS host of the official avatars' images, and the catalogue drawn onto it. */
    val avatarImages = AvatarImageHost()
    val avatarAssets = avatarCatalog(avatarImages)

    /** "http://127.0.0.1:<port>", set once started. */
    lateinit var baseUrl: String
        private set

    private fun startServing(): RuntimeStub {
        server.startEndpoints()
        server.authEndpoints()
        server.chatEndpoints()
        server.proactiveEndpoints()
        server.proactiveEventEndpoints()
        server.goalEndpoints()
        server.billingEndpoints()
        server.memoryEndpoints()
        server.accountDataEndpoints()
        server.accountEndpoints()
        server.interestEndpoints()
        server.commerceEndpoints()
        server.avatarEndpoints()
        avatarImages.start()
        server.interactionEndpoints()
        server.qrLoginEndpoints()
        baseUrl = "http://127.0.0.1:${server.start()}"
        return this
    }

    /**
     * Puts a system message in the inbox of the signed-in user [userId]/[memoryScope], as the
     * server's operators would; returns its id. Throws when there is no such user.
     */
    fun postSystemMessage(userId: String, memoryScope: String, title: String, body: String, type: String = "notice"): String =
        synchronized(state) {
            val user = state.user(userId, memoryScope) ?: error("no user $userId/$memoryScope")
            val message = SystemMessage(state.nextId("sysmsg"), type, title, body, state.now())
            user.systemMessages += message
            message.id
        }

    /** A signed-in account: the identity fields the app keeps and its bearer token. */
    class Account(val userId: String, val memoryScope: String, val accessToken: String)

    /**
     * Signs in [accountName] as POST /auth/account would (creating it with [password] when new,
     * terms accepted) and returns the identity, for tests that start the app already signed in.
     */
    fun signIn(accountName: String, password: String): Account {
        val reply = URL("$baseUrl/auth/account").openConnection() as HttpURLConnection
        try {
            reply.requestMethod = "POST"
            reply.doOutput = true
            reply.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = JSONObject()
                .put("account_name", accountName)
                .put("password", password)
                .put("terms_accepted", true)
                .put("consent_version", CONSENT_VERSION)
                .put("privacy_policy_version", PRIVACY_POLICY_VERSION)
            reply.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = reply.responseCode
            val text = (if (status in 200..299) reply.inputStream else reply.errorStream).bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            check(status in 200..299) { "sign-in failed: ${json.optString("error")}" }
            val account = json.getJSONObject("account")
            return Account(account.getString("user_id"), account.getString("memory_scope"), json.getString("access_token"))
        } finally {
            reply.disconnect()
        }
    }

    /** A web sign-in waiting for approval, as the web page would open it; see QrLoginEndpoints. */
    class QrLogin(val sessionId: String, val nonce: String, val verificationCode: String, val qrText: String)

    /** Opens a QR sign-in session (the web side) and returns what its QR code carries. */
    fun createQrLoginSession(deviceName: String = "Web browser"): QrLogin = synchronized(state) {
        val session = createQrSession(state, deviceName)
        QrLogin(session.sessionId, session.nonce, session.verificationCode, session.qrText)
    }

    override fun close() {
        server.stop()
        avatarImages.stop()
    }

    companion object {
        /** Starts a fresh server with empty state on a free port. */
        @JvmStatic
        @JvmOverloads
        fun start(config: StubConfig = StubConfig()): RuntimeStub = RuntimeStub(config).startServing()
    }
}
