/*
 * Stand-in for SMS and e-mail delivery: the runtime server replacement sends no SMS or e-mail.
 * Every verification code it issues is appended here instead; tests read it, and the start command
 * prints each message as it is sent (StubConfig.printOutbox).
 */
package com.obtenor.stub

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

class StubOutbox(private val print: Boolean) {
    /** One sent code. [channel] is "sms" or "email"; [purpose] e.g. "login", "registration". */
    data class Message(
        val channel: String,
        val to: String,
        val code: String,
        val purpose: String,
        val sentAt: Instant,
    )

    private val sent = CopyOnWriteArrayList<Message>()

    /** Every message sent so far, oldest first. */
    val messages: List<Message> get() = sent.toList()

    /** The code most recently sent to [to] (a phone number or e-mail address as the app sent it). */
    fun latestCode(to: String): String? = sent.lastOrNull { it.to == to.trim() }?.code

    internal fun send(message: Message) {
        sent += message
        if (print) {
            println("[runtime-stub outbox] ${message.channel} to ${message.to}: code ${message.code} (${message.purpose})")
        }
    }
}
