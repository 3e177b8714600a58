/*
 * Stand-in for chat reply generation: no language model is called (every reply reports
 * llm.used=false). The reply is composed by rules from the user's message, the turn history the
 * app sent, the device context (local time) and the user's stored data (names, goals, reminders,
 * memory facts, earlier turns of the session), so two different messages or two different users
 * get different replies. It also picks the task id and, when the message asks to open a screen,
 * one navigation destination.
 */
package com.obtenor.stub

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** What the stand-in decided to answer. */
class PlannedReply(
    val text: String,
    val taskId: String,
    val intent: String,
    val navigation: String? = null,
    /** A reminder or goal to propose; the caller stores it as a pending action awaiting /confirm. */
    val proposal: Proposal? = null,
)

/** [kind] is "reminder" or "goal". */
class Proposal(val kind: String, val topic: String, val dueAt: Instant?)

object ReplyStandIn {
    /** Destination keys the app declares, with the words that name them. */
    private val destinations = linkedMapOf(
        "memory.pending" to listOf("待审核记忆", "pending memor"),
        "memory.confirmed" to listOf("已确认记忆", "confirmed memor"),
        "memory.sharing_authorized" to listOf("分享授权", "sharing permission"),
        "memory.overview" to listOf("信息库", "记忆库", "我的记忆", "memory bank", "memories"),
        "goals.overview" to listOf("目标", "goals"),
        "reminders.overview" to listOf("提醒列表", "提醒", "reminders"),
        "interest_cards.overview" to listOf("兴趣卡片", "兴趣资讯", "interest cards"),
        "account.security" to listOf("账号与安全", "账号安全", "account security"),
        "account.deletion" to listOf("注销", "account deletion", "delete my account"),
        "account.minor_protection" to listOf("未成年", "child safety", "minor protection"),
        "companion.name" to listOf("伙伴名字", "companion name"),
        "companion.avatar" to listOf("头像", "avatar"),
        "engagement.overview" to listOf("积分", "points"),
        "privacy.policy" to listOf("隐私政策", "privacy policy"),
    )
    private val destinationTitles = mapOf(
        "memory.pending" to ("待审核记忆" to "Pending memories"),
        "memory.confirmed" to ("已确认记忆" to "Confirmed memories"),
        "memory.sharing_authorized" to ("分享授权" to "Sharing permissions"),
        "memory.overview" to ("我的信息库" to "Memory bank"),
        "goals.overview" to ("目标" to "Goals"),
        "reminders.overview" to ("提醒列表" to "Reminders"),
        "interest_cards.overview" to ("兴趣卡片" to "Interest cards"),
        "account.security" to ("账号与安全" to "Account security"),
        "account.deletion" to ("注销说明" to "Account deletion"),
        "account.minor_protection" to ("未成年保护模式" to "Child Safety Mode"),
        "companion.name" to ("伙伴名字" to "Companion name"),
        "companion.avatar" to ("切换头像" to "Change avatar"),
        "engagement.overview" to ("积分明细" to "Points"),
        "privacy.policy" to ("隐私政策" to "Privacy policy"),
    )
    private val openWords = Regex("打开|查看|前往|进入|去|在哪|open|show|go to|take me|where", RegexOption.IGNORE_CASE)

    fun isEnglish(message: String): Boolean = message.none { it in '\u4e00'..'\u9fff' }

    fun compose(
        user: StubUser,
        session: ChatSession,
        message: String,
        turnHistory: JSONArray?,
        context: JSONObject?,
        navigationAllowed: Set<String>,
        now: Instant,
    ): PlannedReply {
        val en = isEnglish(message)
        val lower = message.lowercase()
        val name = user.naming.preferredName.ifBlank { user.displayName.orEmpty() }
        val companion = user.naming.companionName
        val activeGoals = user.goals.filter { it.status == "active" }

        // 1. A request to open a screen the app declared.
        if (openWords.containsMatchIn(message)) {
            val key = destinations.entries.firstOrNull { (key, words) ->
                key in navigationAllowed && words.any { lower.contains(it) }
            }?.key
            if (key != null) {
                val (zh, english) = destinationTitles.getValue(key)
                return PlannedReply(
                    if (en) "Sure, opening $english for you." else "好的，这就为你打开「$zh」。",
                    "app_navigation", "navigate", key,
                )
            }
        }

        // 2. "Remind me …" and "my goal is …": proposed, created only after the user confirms.
        reminderTopic(message)?.let { raw ->
            val (topic, dueAt) = extractDueTime(raw, localNow(context, now))
            val cleanTopic = topic.ifBlank { raw }
            val whenText = dueAt?.let { (if (en) " at " else "，时间 ") + it.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) } ?: ""
            return PlannedReply(
                if (en) "Shall I create a reminder \"$cleanTopic\"$whenText? Confirm and I'll remind you." else "要我创建提醒「$cleanTopic」吗$whenText？确认后我会按时提醒你。",
                "reminder", "reminder_create",
                proposal = Proposal("reminder", cleanTopic, dueAt?.toInstant()),
            )
        }
        goalTopic(message)?.let { topic ->
            return PlannedReply(
                if (en) "Shall I save \"$topic\" as your goal? Confirm and I'll keep track of it with you." else "要把「$topic」设为你的目标吗？确认后我会陪你一起跟进。",
                "goal_create", "goal_create",
                proposal = Proposal("goal", topic, null),
            )
        }

        // 3. Questions about names, answered from the stored naming preferences.
        if (Regex("我叫什么|我的名字|what'?s my name|what is my name|who am i").containsMatchIn(lower)) {
            return PlannedReply(
                when {
                    name.isBlank() && en -> "You haven't told me what to call you yet. What name do you like?"
                    name.isBlank() -> "你还没告诉我该怎么称呼你呢，想让我叫你什么？"
                    en -> "You asked me to call you $name."
                    else -> "你让我叫你「$name」。"
                },
                "companion_chat", "profile_recall",
            )
        }
        if (Regex("你叫什么|你的名字|你是谁|what'?s your name|who are you").containsMatchIn(lower)) {
            return PlannedReply(
                if (en) "I'm $companion, your companion in this app (an AI, not a person)." else "我是$companion，你在这里的 AI 伙伴。",
                "companion_chat", "identity",
            )
        }

        // 4. Goals and reminders, listed from the stored records.
        if (Regex("我的目标|有什么目标|my goals?\\b").containsMatchIn(lower)) {
            val text = if (activeGoals.isEmpty()) {
                if (en) "You have no active goal yet. Tell me one and I'll keep it for you." else "你现在还没有进行中的目标，说一个给我吧，我会帮你记着。"
            } else {
                val list = activeGoals.joinToString(if (en) "; " else "；") { goal ->
                    goal.title.trimEnd('。', '.') + (goal.nextStep?.let { if (en) " (next: $it)" else "（下一步：$it）" } ?: "")
                }
                if (en) "You have ${activeGoals.size} active goal(s): $list." else "你有 ${activeGoals.size} 个进行中的目标：$list。"
            }
            return PlannedReply(text, "goal_overview", "goal_list")
        }
        if (Regex("我的提醒|有什么提醒|my reminders?\\b").containsMatchIn(lower)) {
            val pending = user.reminders.filter { it.status in setOf("pending", "scheduled") }
            val text = if (pending.isEmpty()) {
                if (en) "There are no pending reminders." else "目前没有待办的提醒。"
            } else {
                val list = pending.joinToString(if (en) "; " else "；") { reminder ->
                    reminder.title + (reminder.dueAt?.let { " @ $it" } ?: "")
                }
                if (en) "You have ${pending.size} pending reminder(s): $list." else "你有 ${pending.size} 个待办提醒：$list。"
            }
            return PlannedReply(text, "reminder_overview", "reminder_list")
        }

        val userTurnsBefore = session.messages.count { it.role == "user" }
        val previous = previousUserTurn(session, turnHistory)

        // 5. Greetings: by name, by the device's local time of day, and by how long we have talked.
        if (Regex("^(你好|您好|嗨|哈喽|早上好|晚上好|hi\\b|hello|hey)").containsMatchIn(lower.trim())) {
            val period = when (localNow(context, now).hour) {
                in 5..10 -> if (en) " Good morning." else "早上好。"
                in 11..13 -> if (en) " Good noon." else "中午好。"
                in 14..17 -> if (en) " Good afternoon." else "下午好。"
                else -> if (en) " Good evening." else "晚上好。"
            }
            val who = if (name.isBlank()) "" else if (en) ", $name" else "，$name"
            val history = when {
                userTurnsBefore == 0 -> if (en) " This is the start of our chat." else "这是我们这段对话的开始。"
                else -> if (en) " We've exchanged $userTurnsBefore message(s) here so far." else "这段对话里你已经和我说了 $userTurnsBefore 句话。"
            }
            return PlannedReply(
                if (en) "Hi$who!$period$history" else "你好$who！$period$history",
                "companion_chat", "greeting",
            )
        }

        // 6. Anything else: reflect the message back, tie it to the previous turn and a goal, ask on.
        val quote = message.trim().replace(Regex("\\s+"), " ").let { if (it.length > 40) it.take(40) + "…" else it }
        val parts = mutableListOf<String>()
        parts += if (en) "You said: \"$quote\"." else "你说：「$quote」。"
        previous?.let { prev ->
            val short = if (prev.length > 24) prev.take(24) + "…" else prev
            parts += if (en) "Earlier you mentioned \"$short\"." else "你之前还提到「$short」。"
        }
        activeGoals.lastOrNull()?.let { goal ->
            parts += if (en) "Is this related to your goal \"${goal.title}\"?" else "这和你的目标「${goal.title}」有关吗？"
        }
        // A stored fact in the same category as the message (work, relationships, …) is recalled.
        val topic = classifyMemory(message)
        val fact = user.memoryFacts.lastOrNull { fact ->
            fact.status == "confirmed" && topic != "profile" && fact.categoryKey == topic && fact.value != message.trim()
        }
        fact?.let { parts += if (en) "I remember you told me: \"${it.value}\"." else "我记得你说过：「${it.value}」。" }
        parts += when {
            message.trim().endsWith("?") || message.trim().endsWith("？") ->
                if (en) "What do you think yourself?" else "你自己怎么看？"
            message.length < 8 -> if (en) "Could you tell me a bit more?" else "能多说一点吗？"
            else -> if (en) "How do you feel about it?" else "你现在对这件事感觉怎么样？"
        }
        return PlannedReply(parts.joinToString(" ".takeIf { en } ?: ""), "companion_chat", "reflect")
    }

    private fun reminderTopic(message: String): String? {
        Regex("提醒我(.+)").find(message)?.let { return it.groupValues[1].trim().trimEnd('。', '！', '!', '.') }
        Regex("remind me (?:to )?(.+)", RegexOption.IGNORE_CASE).find(message)?.let { return it.groupValues[1].trim().trimEnd('.', '!') }
        return null
    }

    private fun goalTopic(message: String): String? {
        Regex("我的(?:新)?目标是(.+)|设(?:定|置)?(?:一个)?目标[：:，, ]*(.+)").find(message)?.let { match ->
            return match.groupValues.drop(1).first { it.isNotBlank() }.trim().trimEnd('。', '！', '!', '.').ifBlank { null }
        }
        Regex("my (?:new )?goal is (?:to )?(.+)|set a goal (?:to )?(.+)", RegexOption.IGNORE_CASE).find(message)?.let { match ->
            return match.groupValues.drop(1).first { it.isNotBlank() }.trim().trimEnd('.', '!').ifBlank { null }
        }
        return null
    }

    /** [now] at the offset of the device's local time (context.local_time), else in UTC. */
    private fun localNow(context: JSONObject?, now: Instant): OffsetDateTime {
        val iso = context?.optString("local_time", "")?.ifBlank { null }
        val offset = iso?.let { runCatching { OffsetDateTime.parse(it).offset }.getOrNull() } ?: ZoneOffset.UTC
        return now.atOffset(offset)
    }

    /**
     * Finds a due time in [text] ("10分钟后", "2小时后", "明天9点", "下午3点", "in 10 minutes",
     * "tomorrow at 9", "at 3pm") relative to [now]; returns the text without it and the time.
     */
    fun extractDueTime(text: String, now: OffsetDateTime): Pair<String, OffsetDateTime?> {
        val relative = listOf(
            Regex("(\\d+)\\s*分钟(?:之?后)") to 1L,
            Regex("(\\d+)\\s*(?:个)?小时(?:之?后)") to 60L,
            Regex("in (\\d+) ?min(?:ute)?s?", RegexOption.IGNORE_CASE) to 1L,
            Regex("in (\\d+) ?h(?:ou)?rs?", RegexOption.IGNORE_CASE) to 60L,
        )
        for ((regex, minutes) in relative) {
            val match = regex.find(text) ?: continue
            val due = now.plusMinutes(match.groupValues[1].toLong() * minutes).withSecond(0).withNano(0)
            return text.removeRange(match.range).trim() to due
        }
        val clock = Regex("(明天|后天|今天|tomorrow|today)?\\s*(?:at )?(上午|早上|中午|下午|晚上)?\\s*(\\d{1,2})(?:[:：](\\d{2}))?\\s*(点|时|am|pm)", RegexOption.IGNORE_CASE)
        clock.find(text)?.let { match ->
            val (dayWord, period, hourText, minuteText, suffix) = match.destructured
            var hour = hourText.toInt()
            if ((period in setOf("下午", "晚上") || suffix.equals("pm", true)) && hour < 12) hour += 12
            if (hour > 23) return text to null
            val days = when (dayWord.lowercase()) { "明天", "tomorrow" -> 1L; "后天" -> 2L; else -> 0L }
            var due = now.plusDays(days).withHour(hour).withMinute(minuteText.toIntOrNull() ?: 0).withSecond(0).withNano(0)
            if (days == 0L && !due.isAfter(now)) due = due.plusDays(1)
            return text.removeRange(match.range).trim() to due
        }
        return text to null
    }

    /**
     * The last user text before this turn: from the stored session, else from the app's turn
     * history, whose last user entry is this turn's own message.
     */
    private fun previousUserTurn(session: ChatSession, turnHistory: JSONArray?): String? {
        session.messages.lastOrNull { it.role == "user" }?.let { return it.text }
        if (turnHistory == null) return null
        var current = true
        for (index in turnHistory.length() - 1 downTo 0) {
            val turn = turnHistory.optJSONObject(index) ?: continue
            if (turn.optString("role") == "user") {
                val text = turn.optString("content", turn.optString("text", "")).trim()
                if (current) current = false else if (text.isNotEmpty()) return text
            }
        }
        return null
    }
}
