/*
 * Saves the relationship memory discovery toggle through the runtime client and applies the
 * outcome to the view model only while the same review owner is current and no privacy lock or
 * minor protection is active. Either outcome clears the saving flag and refreshes the overview.
 */
package com.obtenor.android

internal suspend fun saveRelationshipMemoryDiscoveryResult(
    owner: MemoryReviewRequestOwner,
    model: AvatarViewModel,
    baseUrl: String,
    account: AccountIdentity,
    enabled: Boolean
) {
    val saveResult = runCatching {
        val result = model.runtimeClient.updateRelationshipMemoryDiscovery(baseUrl, account, enabled)
        // A reply that differs from the requested value becomes a failure carrying this message.
        check(result == enabled) { "relationship_setting_not_applied" }
        result
    }
    if (owner != model.memoryReviewRequestOwner() || model.privacyLocked || model.isMinorProtectionActive()) return

    model.overviewRefreshVersion += 1L
    model.isRefreshingOverview = false
    saveResult.onSuccess { result ->
        val pendingCount = if (result) model.relationshipMemoryBadge.pendingCount else 0
        model.relationshipMemoryBadge = model.relationshipMemoryBadge.copy(
            enabled = result,
            pendingCount = pendingCount
        )
        model.relationshipMemoryStatus = if (result) {
            uiText(
                "已开启。关系线索只在这台设备的对话记录里按固定规则统计，草稿要你确认后才会被记住。",
                "Enabled. Relationship clues are counted by fixed rules on this device only, and drafts are remembered after you review them."
            )
        } else {
            uiText("已关闭，还没有变成草稿的线索已经清掉。", "Disabled. Clues that had not become drafts yet were removed.")
        }
    }
    saveResult.onFailure { exception ->
        if (!model.handleExpiredAccountSession(exception)) {
            model.relationshipMemoryStatus = exception.message
                ?: uiText("关系记忆发现设置暂时没有保存成功。", "Relationship memory discovery settings could not be saved.")
        }
    }
    model.isSavingRelationshipMemorySettings = false
    model.refreshOverview()
}
