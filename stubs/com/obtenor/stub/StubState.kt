/*
 * The runtime server replacement's in-memory state: users (signed-in and guests), the bearer
 * tokens that name them, pending verification codes, used invite codes, and each user's data
 * (naming preferences, chat sessions and messages, points ledger, goals, reminders, memory).
 * Everything the endpoints answer is read from or computed over this state. All access happens
 * under the lock StubServer takes on this object.
 */
package com.obtenor.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

/** Lowercase hex of these bytes. */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** Lowercase hex SHA-256 of [bytes]. */
internal fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).hex()

class StubState {
    private val random = SecureRandom()
    private var sequence = 0L

    /** Users by "userId|memoryScope". */
    val users = LinkedHashMap<String, StubUser>()
    private val tokens = HashMap<String, StubUser>()
    private val guests = HashMap<String, StubUser>()
    val pendingCodes = HashMap<String, PendingCode>()
    val usedInviteCodes = HashSet<String>()
    val qrSessions = LinkedHashMap<String, QrLoginSession>()
    val feedback = LinkedHashMap<String, Feedback>()
    val feedbackBySubmission = HashMap<String, Feedback>()

    fun now(): Instant = Instant.now()

    fun today(): LocalDate = day(now())

    /** A new id with [prefix], unique within this server. */
    fun nextId(prefix: String): String = "$prefix-${++sequence}"

    fun userForToken(token: String): StubUser? = tokens[token]

    fun user(userId: String, memoryScope: String): StubUser? = users["$userId|$memoryScope"]

    fun userByAccountName(name: String): StubUser? = users.values.firstOrNull { it.accountName == name }

    fun userByPhone(phone: String): StubUser? = users.values.firstOrNull { it.phone == phone }

    fun userByEmail(email: String): StubUser? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** Contact-change authorizations by token: who, which contact ("email", the one the app changes), until when. */
    val contactAuthorizations = HashMap<String, Triple<StubUser, String, Instant>>()

    private fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).hex()

    fun newOpaqueToken(prefix: String): String = prefix + randomHex(16)

    fun createUser(userId: String, memoryScope: String): StubUser {
        val user = StubUser(userId, memoryScope, guest = false, createdAt = now())
        users[user.key] = user
        user.systemMessages += SystemMessage(
            nextId("sysmsg"), "welcome", "欢迎来到 ObteNor",
            "账号已创建。你可以在「我的」里管理隐私、记忆和通知设置。", now(),
        )
        return user
    }

    /** The guest named by [guestId]; guests carry no token and are created on first use. */
    fun guest(guestId: String): StubUser =
        guests.getOrPut(guestId) { StubUser(guestId, StubCall.GUEST_SCOPE, guest = true, createdAt = now()) }

    /** Issues a fresh bearer token for [user]; earlier tokens stay valid. */
    fun issueToken(user: StubUser): String {
        val token = "stub_" + randomHex(24)
        tokens[token] = user
        return token
    }

    fun newCode(): String = "%06d".format(random.nextInt(1_000_000))

    private fun hashPassword(salt: String, password: String): String = sha256Hex("$salt:$password".toByteArray(Charsets.UTF_8))

    /** Stores [password] for [user] as a salted SHA-256 under a fresh salt. */
    fun setPassword(user: StubUser, password: String) {
        val salt = randomHex(8)
        user.passwordSalt = salt
        user.passwordHash = hashPassword(salt, password)
    }

    /** 403 invalid_password unless [user] has a password and [password] is it. */
    fun checkPassword(user: StubUser, password: String) {
        val salt = user.passwordSalt
        if (salt == null || hashPassword(salt, password) != user.passwordHash) throw ApiError(403, "invalid_password")
    }
}

/** A verification code waiting to be confirmed. */
class PendingCode(
    val purpose: String,
    val code: String,
    val sentAt: Instant,
    val expiresAt: Instant,
) {
    var attempts = 0
}

/** One user and everything the server stores for them. */
class StubUser(
    val userId: String,
    val memoryScope: String,
    val guest: Boolean,
    val createdAt: Instant,
) {
    /** "userId|memoryScope": the key users and feedback are stored under. */
    val key: String get() = "$userId|$memoryScope"

    var accountName: String? = null
    var passwordSalt: String? = null
    var passwordHash: String? = null
    var phone: String? = null
    var email: String? = null
    var displayName: String? = null
    var emailVerified = false

    /** "active", or "deletion_pending" after a confirmed deletion request. */
    var status = "active"
    var deletionRequestedAt: Instant? = null

    /** Recorded terms consent: version, privacy policy version, when. Null: none recorded. */
    var consentVersion: String? = null
    var privacyPolicyVersion: String? = null
    var consentedAt: Instant? = null

    /** Devices by id: name and when last seen. */
    val devices = LinkedHashMap<String, Pair<String, Instant>>()

    val naming = NamingPreferences()

    /** Chat sessions by conversation id, in creation order. */
    val sessions = LinkedHashMap<String, ChatSession>()

    /** /respond answers by client_request_id, so a retried request gets the same answer. */
    val responsesByClientRequest = HashMap<String, JSONObject>()
    var guestRepliesUsed = 0

    val ledger = mutableListOf<LedgerEntry>()
    val goals = mutableListOf<GoalRecord>()
    val reminders = mutableListOf<ReminderRecord>()
    val pendingActions = mutableListOf<PendingAction>()
    val memoryFacts = mutableListOf<MemoryFact>()
    val memoryReviews = mutableListOf<MemoryReview>()
    val memoryImports = mutableListOf<MemoryImport>()
    val systemMessages = mutableListOf<SystemMessage>()

    val benefitReceipts = mutableListOf<BenefitReceipt>()

    /** Official avatars claimed with points, the active one and the avatar state's version. */
    val avatarClaims = mutableListOf<AvatarClaim>()
    var activeAvatarId = DEFAULT_AVATAR
    var avatarStateVersion = 1

    /** Avatar claims and selections applied, by request_key: "operation|asset_id" and the reply. */
    val avatarRequests = HashMap<String, Pair<String, JSONObject>>()

    /** Benefit units consumed: kind and when. */
    val benefitUse = mutableListOf<Pair<String, Instant>>()

    /** Who invited this user with their referral code, if anyone. */
    var referredBy: StubUser? = null

    val interactions = mutableListOf<Interaction>()

    /** Replies to interaction actions by idempotency_key. */
    val interactionReplies = HashMap<String, JSONObject>()

    val interestRecords = mutableListOf<InterestRecord>()
    val interestBookmarks = mutableListOf<InterestBookmark>()

    /** Proactive events already delivered, by event id: each is delivered once. */
    val deliveredEvents = HashMap<String, Instant>()
    var relationshipDiscoveryEnabled = true
    var relationshipBadgeSeenAt: Instant? = null
    val proactive = ProactiveSettings()
    val proactivePaused: Boolean get() = proactive.paused

    val pointsBalance: Int get() = ledger.sumOf { if (it.direction == "credit") it.points else -it.points }

    fun session(id: String, now: Instant): ChatSession = sessions.getOrPut(id) { ChatSession(id, now) }
}

/** Naming preferences: a versioned document; [appliedOperations] makes a repeated save idempotent. */
class NamingPreferences {
    var preferredName = ""
    var companionName = "小伴"
    var status = "pending"
    var step = 1
    var version = 1
    val appliedOperations = HashSet<String>()

    /** The onboarding is offered while the account has neither finished nor skipped it. */
    val eligible: Boolean get() = status != "completed" && status != "skipped"
}

/** Proactive greeting preferences, with the defaults the app assumes. */
class ProactiveSettings {
    var holidayConsent = "disabled"
    var gentleGreetingEnabled = false
    var holidayGreetingsEnabled = false
    var holidayGoalContextEnabled = false
    var audienceTags: List<String> = emptyList()
    var schoolCalendarRegion = ""
    var cohortDateGreetingsEnabled = false
    var personalDateConsent = "disabled"
    var personalDateGreetingsEnabled = false
    var quietHoursStart = "22:00"
    var quietHoursEnd = "08:00"
    var timezone = "Asia/Shanghai"
    var paused = false
    var version = 1
}

class ChatSession(val id: String, val createdAt: Instant) {
    var updatedAt: Instant = createdAt
    val messages = mutableListOf<ChatMessage>()
    var welcomeMessageId: String? = null

    /** The title is the first user message, cut to 24 characters. */
    val title: String
        get() = messages.firstOrNull { it.role == "user" }?.text?.take(24) ?: ""
}

class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: Instant,
    val requestId: String? = null,
    val bubbleIndex: Int = 0,
    val backfillId: String? = null,
    val navigationActions: List<String> = emptyList(),
)

class LedgerEntry(val eventType: String, val direction: String, val points: Int, val createdAt: Instant)

class GoalRecord(
    val id: String,
    var sessionId: String,
    var title: String,
    var originalTitle: String,
    var nextStep: String?,
    var status: String,
    val createdAt: Instant,
    var updatedAt: Instant,
) {
    var titleRefinementStatus = "original"
    var nextCheckinAt: String? = null
    var currentStage = "started"
}

/** A reminder or goal proposed by a chat reply, waiting for the user's /confirm. */
class PendingAction(
    val recordId: String,
    val kind: String,
    val topic: String,
    val dueAt: Instant?,
    val sessionId: String,
    val createdAt: Instant,
) {
    var version = 1
    var status = "pending"
    var resultId: String? = null
}

class ReminderRecord(
    val id: String,
    var title: String,
    var note: String?,
    var dueAt: Instant?,
    var status: String,
    val createdAt: Instant,
)

class MemoryFact(
    val id: String,
    var title: String,
    var value: String,
    var categoryKey: String,
    var status: String,
    val createdAt: Instant,
) {
    var updatedAt: Instant = createdAt
    var isPrivate = false
    var sourceReviewId: String? = null
    var sourceJobId: String? = null
    var sharingEnabled = false
}

class MemoryReview(
    val id: String,
    var factText: String,
    var categoryKey: String,
    var status: String,
    val createdAt: Instant,
) {
    var title = ""
    var isPrivate = false
    val evidence = mutableListOf<String>()
    var messageId: String? = null
}

/** A text import: the draft it produced and whether it was applied. */
class MemoryImport(
    val jobId: String,
    val sourceName: String,
    val createdAt: Instant,
    val userModel: List<String>,
    val projectModel: List<String>,
    val openQuestions: List<String>,
) {
    var status = "pending_review"
}

class SystemMessage(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val createdAt: Instant,
    val actionUrl: String? = null,
    val actionLabel: String? = null,
) {
    var readAt: Instant? = null
    var dismissed = false
}

class Feedback(
    val id: String,
    val ownerKey: String,
    val content: String,
    val createdAt: Instant,
) {
    val screenshots = mutableListOf<Pair<String, Int>>()
}

class InterestCard(
    val id: String,
    val recordId: String,
    val topic: String,
    val title: String,
    val summary: String,
    val whyRelevant: String,
    val generatedAt: Instant,
    val expiresAt: Instant,
) {
    var detail = ""
    var expanded = false

    /** The last action taken on the card ("save_bookmark", "less_like_this", …), if any. */
    var handledBy: String? = null
}

class InterestRecord(val id: String, val createdAt: Instant, val expiresAt: Instant, val cards: List<InterestCard>)

class InterestBookmark(val id: String, val card: InterestCard, var updatedAt: Instant)

/** A benefit redeemed with points; its lot holds [quantity] units until [expiresAt]. */
class BenefitReceipt(
    val receiptId: String,
    val lotId: String,
    val sku: String,
    val kind: String,
    val quantity: Int,
    val points: Int,
    val requestKey: String,
    val createdAt: Instant,
    val expiresAt: Instant,
) {
    var consumed = 0
}

/** A structured conversation interaction (a planning form) and its state. */
class Interaction(
    val id: String,
    val sessionId: String,
    val topic: String,
    val createdAt: Instant,
    val expiresAt: Instant,
) {
    var version = 1
    var status = "collecting"
    var updatedAt: Instant = createdAt
    val answers = JSONObject()
    var selectedProposalId: String? = null
    var resultRef: JSONObject? = null
}

/** A web sign-in waiting for a phone to approve it by QR code. */
class QrLoginSession(
    val sessionId: String,
    val nonce: String,
    val verificationCode: String,
    val deviceName: String,
    val createdAt: Instant,
    val expiresAt: Instant,
) {
    var status = "pending"
    var approvedBy: StubUser? = null

    /** The text the web page shows as a QR code. */
    val qrText: String get() = "obtenor://qr-login?session_id=$sessionId&nonce=$nonce"
}

