/*
 * Coordinates two CommerceReadSlot loaders, one for the purchase history list and one for a single
 * receipt, and tracks which history entry is selected. bind rebinds both slots only when the
 * normalized base URL or identity changes. refresh closes any open receipt before reloading
 * history.
 */
package com.obtenor.android

import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class CommerceHistoryController(
  scope: CoroutineScope,
  request: suspend (
    baseUrl: String,
    identity: AccountIdentity,
    method: String,
    path: String,
    body: JSONObject?,
  ) -> JSONObject,
) {
  val history = CommerceReadSlot<CommerceHistorySnapshot>(scope, request)
  val receipt = CommerceReadSlot<CommerceHistoryReceipt>(scope, request)
  var selected by mutableStateOf<CommerceHistoryEntry?>(null)
    private set
  private var binding: Pair<String, AccountIdentity?>? = null

  fun bind(baseUrl: String, identity: AccountIdentity?) {
    // Trailing slashes are trimmed, so a base URL with or without one counts as the same binding
    // and causes no reset.
    val next = baseUrl.trim().trimEnd('/') to identity
    if (binding == next) return
    selected = null
    binding = next
    history.bind(next.first, next.second)
    receipt.bind(next.first, next.second)
  }

  fun refresh() {
    dismissReceipt()
    history.load("/engagement/export") { json, identity, _ -> CommerceHistorySnapshot.parse(json, identity) }
  }

  fun openReceipt(entry: CommerceHistoryEntry) {
    // A receipt is loaded only for an entry in the history that is loaded and ready, so a stale
    // entry kept from before a rebind is ignored.
    if (history.state != CommerceReadState.READY || history.value?.entries?.contains(entry) != true) return
    selected = entry
    receipt.load("/engagement/receipts/${Uri.encode(entry.id)}") { json, _, _ ->
      CommerceHistoryReceipt.parse(json, entry)
    }
  }

  fun dismissReceipt() {
    selected = null
    receipt.clear()
  }

  fun clear() {
    dismissReceipt()
    history.clear()
  }
}
