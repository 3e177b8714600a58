/*
 * Shows a minor-protection screen in one of two modes, picked by protectedRoot: a card where a
 * guardian turns on device-local protection by acknowledging its limits and entering a 6-digit PIN
 * twice, or a full-screen lock where that PIN turns it off again. All input, busy, status, help
 * and cooldown state is remembered locally, and the view model does the actual work. Its enable
 * and exit calls run in a coroutine and return null on success or a message to show. In lock mode
 * the back gesture only toggles help, and a once-a-second poll of the model's cooldown keeps the
 * exit button disabled until the wait is over.
 */
package com.obtenor.android

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The protectedRoot flag decides shape, colours, scrolling, which inputs appear and which model
 * call the button makes, so both modes share one state set.
 */
@Composable
fun MinorProtectionScreen(model: AvatarViewModel, tokens: AppThemeTokens, protectedRoot: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val acknowledged = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val help = remember { mutableStateOf(false) }
    // Seconds the model still wants before another exit attempt; only a value of 0 lets the exit
    // button be enabled.
    val cooldown = remember { mutableStateOf(0L) }

    // The effect restarts whenever protectedRoot changes and is cancelled when the screen leaves
    // composition. If the flag is false, the loop body never runs, so cooldown stays 0 in the
    // enabling mode.
    LaunchedEffect(protectedRoot) {
        while (protectedRoot) {
            cooldown.value = model.minorProtectionCooldownSeconds()
            delay(1000)
        }
    }
    // The handler is only active in lock mode, where it keeps back presses on this screen and
    // toggles the help text instead.
    BackHandler(protectedRoot) { help.value = !help.value }

    val ink = tokens.text
    val accent = tokens.inverse
    val accentText = tokens.inverseText
    // In lock mode the surface is a flat, square, full-screen background; otherwise it is a
    // rounded, raised panel.
    Surface(
        shape = if (protectedRoot) RoundedCornerShape(0.dp) else ContinuousRoundedCornerShape(24.dp),
        color = if (protectedRoot) tokens.background else tokens.panel,
        tonalElevation = 0.dp,
        shadowElevation = if (protectedRoot) 0.dp else 6.dp,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Only the full-screen lock layout scrolls and keeps clear of system bars; the card layout
        // sizes to its content.
        Column(
            modifier = (if (protectedRoot) Modifier.fillMaxWidth().fillMaxHeight().safeDrawingPadding()
                .verticalScroll(rememberScrollState()) else Modifier.fillMaxWidth()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().height(160.dp).background(
                    Brush.verticalGradient(listOf(tokens.soft, tokens.panel)),
                    ContinuousRoundedCornerShape(28.dp)
                ),
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.size(112.dp)) {
                    val w = size.width
                    val h = size.height
                    // Points are fractions of the canvas. On a 112-pixel square the top is at (56,
                    // 0), the shoulders at about (101, 20) and (11, 20), and the two curves meet
                    // at the bottom point (56, 112), giving a mirrored shield.
                    val shield = Path().apply {
                        moveTo(w * 0.5f, 0f); lineTo(w * 0.9f, h * 0.18f); lineTo(w * 0.85f, h * 0.61f)
                        quadraticBezierTo(w * 0.8f, h * 0.85f, w * 0.5f, h); quadraticBezierTo(w * 0.2f, h * 0.85f, w * 0.15f, h * 0.61f)
                        lineTo(w * 0.1f, h * 0.18f); close()
                    }
                    drawPath(shield, Brush.linearGradient(listOf(lerp(accent, Color.White, 0.3f), accent)))
                    // Both strokes share the point (0.46w, 0.62h), so together they form one check
                    // mark.
                    drawLine(accentText, Offset(w * 0.32f, h * 0.48f), Offset(w * 0.46f, h * 0.62f), 7f)
                    drawLine(accentText, Offset(w * 0.46f, h * 0.62f), Offset(w * 0.7f, h * 0.35f), 7f)
                    // The outline is drawn after the fill and the check mark, so it lies on top of
                    // both at 40% opacity.
                    drawPath(shield, accentText.copy(alpha = 0.4f), style = Stroke(3f))
                }
            }
            if (protectedRoot) Text("未成年保护模式", color = ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(if (protectedRoot) "已开启 · 仅本设备" else "本产品仅面向年满 18 周岁的成年人", color = accent)
            listOf(
                "开启后阻止本设备进入普通应用和登录，不提供 AI 对话、生成、支付或普通页面导航。",
                "保护期间仅保留静态法律说明、帮助与必要账号权利联系路径；退出必须验证监护 PIN。",
                "仅在本设备手动生效，不验证年龄、不跨设备同步；清除应用数据或卸载可能移除此本地保护。",
            ).forEach { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { Text("•", color = accent, fontSize = 22.sp); Text(it, color = ink, lineHeight = 24.sp, modifier = Modifier.weight(1f)) } }
            // The when covers all four system states with no else branch, so a new state would
            // have to be given its own text.
            val systemText = when (model.systemMinorProtectionState) {
                SystemMinorProtectionState.Active -> "系统未成年人模式：已开启。须先在系统设置中关闭；应用内 PIN 不能解除系统限制。"
                SystemMinorProtectionState.Inactive -> "系统未成年人模式：设备支持，当前未开启。"
                SystemMinorProtectionState.Unsupported -> "系统未成年人模式：当前设备报告不支持；本地保护仅在本设备生效。"
                SystemMinorProtectionState.Unknown -> "系统未成年人模式：状态未知，无法确认系统支持或开关状态；请以系统设置为准。"
            }
            Text(systemText, color = ink, fontSize = 12.sp)
            // The acknowledgement box exists only in the enabling mode, and the button's enabled
            // rule requires it there.
            if (!protectedRoot) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(acknowledged.value, onCheckedChange = { acknowledged.value = it }, enabled = !busy.value)
                Text("我已了解上述限制与本地保护边界，并由监护人设置 PIN。", color = ink, fontSize = 13.sp)
            }
            // While system protection is active in lock mode, neither the PIN field nor the button
            // is shown, so the app's PIN offers no way to leave the screen.
            if (protectedRoot && model.isSystemMinorProtectionActive()) Text(
                "系统保护仍处于开启状态。请先在设备系统设置中关闭未成年人模式；此页面不会提供绕过系统保护的方式。",
                color = ink, lineHeight = 24.sp
            )
            else {
                // Only ASCII digits are kept, up to 6 of them.
                OutlinedTextField(
                    pin.value,
                    { pin.value = it.filter { c -> c in '0'..'9' }.take(6) },
                    label = { Text(if (protectedRoot) "输入 6 位监护 PIN 以退出" else "设置 6 位监护 PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                )
                // The confirmation field appears only when enabling. Exit sends just the single
                // PIN, while enabling passes both values to the model.
                if (!protectedRoot) OutlinedTextField(
                    confirm.value,
                    { confirm.value = it.filter { c -> c in '0'..'9' }.take(6) },
                    label = { Text("再次输入 PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                )
                status.value?.let { Text(it, color = ink) }
                // The button is enabled only when nothing is busy and the PIN has 6 digits. Exit
                // also needs cooldown 0, and enabling also needs the acknowledgement and matching
                // fields. For example, "123456" with a confirmation of "12345" keeps it disabled.
                Button(
                    {
                        // Setting busy before launching disables the fields and the button, so no
                        // second request can start until this one returns.
                        busy.value = true; scope.launch {
                        when {
                            protectedRoot -> {
                                // The view model returns null on success, else the text to show.
                                model.exitMinorProtection(pin.value).let { failure -> if (failure == null) {
                                    pin.value = ""; confirm.value = ""; status.value = "未成年保护已关闭。"
                                } else status.value = failure }
                            }

                            // Only this branch needs the acknowledgement check, since the
                            // lock-mode branch comes first. On success the fields are not cleared
                            // here, unlike after a successful exit.
                            acknowledged.value -> model.enableMinorProtection(pin.value, confirm.value).let { failure ->
                                status.value = failure ?: "未成年保护已开启。"
                            }
                        }
                        // Reading the cooldown straight after an exit attempt disables the button
                        // at once, without waiting up to a second for the polling loop.
                        busy.value = false; if (protectedRoot) cooldown.value = model.minorProtectionCooldownSeconds()
                    }
                    }, enabled = !busy.value && pin.value.length == 6 && (if (protectedRoot) cooldown.value == 0L else acknowledged.value && pin.value == confirm.value),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp), shape = ContinuousRoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(accent, accentText),
                ) { Text(if (cooldown.value > 0) "请 ${cooldown.value} 秒后再试" else if (protectedRoot) "验证 PIN 并退出" else "开启保护") }
            }
            // The same help flag is toggled by this button and by back presses in lock mode.
            TextButton({ help.value = !help.value }) { Text("帮助与账号权利联系方式", color = accent) }
            if (help.value) {
                Text("保护模式不向未成年人开放本产品服务，也不替代监护。忘记 PIN 时，此页面不提供免 PIN 解锁。\n\n必要账号权利不受此页面限制：可申请访问 / 复制或导出个人信息、更正、删除、撤回同意、注销账号，或反映未成年人保护与扣费问题。请联系运营者示例运营方：support@mail.example。说明请求类型与账号线索；请勿发送密码、PIN 或短信验证码。客服可能进行必要身份核验，通常在 15 个工作日内答复；邮件联系不等于已完成申请。此联系路径不会解锁普通应用、AI 或支付。", color = ink, lineHeight = 23.sp)
                TextButton({
                    // If no app can handle the mailto intent, startActivity throws, and the
                    // failure is shown as a status message instead of crashing.
                    runCatching {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_SENDTO,
                                Uri.parse("mailto:support@mail.example")
                            )
                        )
                    }.onFailure { status.value = "未找到邮件应用，请手动联系 support@mail.example。" }
                }) { Text("发送邮件", color = accent) }
            }
        }
    }
}
