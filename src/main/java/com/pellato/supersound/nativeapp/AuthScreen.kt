/*
 * Renders the account sign-in page and a few composable slot values for back symbols and the
 * forgot-password label. All form state lives in remembered Compose state, and the form switches
 * between login, register and recover on a mode string. Each submit builds the request through
 * AccountFormPolicy or AuthPolicy before anything is sent. Their IllegalArgumentException messages
 * become either a toast or the consent dialog. Only a request that passes is sent through api.run,
 * and the busy flag blocks repeat submits until one of its callbacks clears it.
 */
package com.pellato.supersound.nativeapp

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
/**
 * Colors come from MaterialTheme when the lambda composes, so the symbol follows whichever theme
 * encloses the caller.
 */
internal val authBackSymbol: @Composable () -> Unit =
    @Composable {
        TabSymbol(14, MaterialTheme.colorScheme.onSurface, 20.dp)
    }

/**
 * Same arguments as authBackSymbol, so both render identically until one changes.
 */
internal val authBackSymbolAlt: @Composable () -> Unit =
    @Composable {
        TabSymbol(14, MaterialTheme.colorScheme.onSurface, 20.dp)
    }

/**
 * The RowScope receiver matches the content slot of TextButton, so the forgot-password button
 * below takes this value directly as its content.
 */
internal val forgotPasswordLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(tr("忘记密码"), fontSize = 12.sp)
    }

/**
 * Sign-in page: log in with e-mail and password, register with an e-mail code, or recover the
 * password with a code (PasswordRecoveryContent). A session the server returns is handed to
 * api.acceptSession, and the page closes.
 */
@Composable
fun AuthScreen(api: Api, close: () -> Unit) {
    // Holds "login", "register" or "recover". Only "register" and "recover" are tested, so any
    // other value renders the login form.
    var mode by remember { mutableStateOf("login") }
    // Starts from api.getAccountEmail() and is kept across mode switches. The recovery page and
    // the login form shown after a registration conflict therefore see the same address.
    var email by remember { mutableStateOf(api.getAccountEmail()) }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Set through AccountCodeField's callback once a code is sent. Its id and email go into the
    // registration submission, and it must still pass usable() at submit time.
    var receipt by remember { mutableStateOf<EmailCodeReceipt?>(null) }
    var accepted by remember { mutableStateOf(false) }
    // Only shows or hides the consent dialog; the checkbox value itself is held in accepted.
    var consent by remember { mutableStateOf(false) }
    // While true, fields and mode buttons are disabled and submit returns at once, so a second tap
    // cannot send a duplicate request. Both api.run callbacks clear it.
    var busy by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf("") }
    val register = mode == "register"

    // Validation always runs before the network call, so a rejected form sends nothing. The
    // register branch builds the full submission first and checks the code receipt afterwards, so
    // a policy error such as a bad password is reported ahead of an expired code.
    fun submit() {
        if (busy) return
        val submission = try {
            if (register) {
                AccountFormPolicy.submission("register", email, code, receipt?.id.orEmpty(), receipt?.email.orEmpty(), password, confirmation, accepted, NativeLocale.code).also {
                    // elapsedRealtime is monotonic, so changing the device clock does not stretch
                    // or shorten a code's validity. Example: registering before any code was sent
                    // leaves receipt null. Then receipt?.usable(...) is null, null == true is
                    // false, and require throws the expiry message that the catch turns into a
                    // toast.
                    require(receipt?.usable(AccountFormPolicy.email(email), "register", SystemClock.elapsedRealtime()) == true) { "验证码已过期，请重新获取" }
                }
            } else {
                AuthPolicy.submission("login", email, password, "", accepted, NativeLocale.code)
            }
        } catch (error: IllegalArgumentException) {
            // Without consent the user is asked once, and "同意并继续" accepts and submits again.
            if (error.message == AuthPolicy.consentRequired) consent = true else toast = error.message.orEmpty()
            return
        }
        busy = true
        // The first lambda performs the POST. The second receives the JSON reply and the third a
        // failure message string that is shown as the toast.
        api.run({ api.request(submission.path, "POST", JSONObject(submission.fields)) as JSONObject }, { reply ->
            busy = false
            // A reply without a non-blank token counts as unconfirmed even though the request
            // returned, and the page stays open with a message.
            if (reply.optString("token").isBlank()) {
                toast = if (register) "注册结果未确认，请重试" else "登录返回缺少凭证"
            } else {
                api.acceptSession(reply)
                close()
            }
        }, {
            busy = false
            toast = it
            // A registered address goes on to log in, with the e-mail kept.
            if (it == "账号已存在，请登录") mode = "login"
        })
    }

    AccountPage(close) {
        if (mode == "recover") {
            // Recovery replaces the whole form and starts from the current email. Both of its
            // exits return to login, and a completed change also clears the old password.
            PasswordRecoveryContent(api, email, back = { mode = "login" }, completed = { mode = "login"; password = ""; toast = "密码修改成功，请登录" })
            AccountToast(toast) { toast = "" }
            // Skips the login/register layout below. The toast is drawn here because the form's
            // own AccountToast is not reached in this mode.
            return@AccountPage
        }
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                AccountHeader(if (register) "注册 SuperSound" else "登录 SuperSound", !busy, close)
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    AccountField(email, { email = it }, "请输入邮箱", "auth.email", isEmail = true, enabled = !busy)
                    if (register) AccountCodeField(api, email, code, { code = it }, receipt, { receipt = it }, "register", accepted, !busy) { toast = it }
                    // Only the last visible password field gets imeDone. In login mode that is
                    // this field, in register mode the confirmation field, so the keyboard's done
                    // action submits from the final input.
                    AccountField(password, { password = it }, "请输入密码", "auth.password", isPassword = true, enabled = !busy, imeDone = !register) { submit() }
                    if (register) AccountField(confirmation, { confirmation = it }, "请再次输入密码", "auth.confirmation", isPassword = true, enabled = !busy, imeDone = true) { submit() }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(accepted, { accepted = it }, Modifier.testTag("auth.consent"), enabled = !busy)
                        Text(tr("同意用户协议和隐私政策"), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Always enabled: the policies say what is missing ("请输入有效邮箱", "请输入密码", ...).
                    AccountSubmit(if (register) "注册" else "登录", true, busy, "auth.submit") { submit() }
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(tr(if (register) "已有账号？" else "还没有账号？"), fontSize = 12.sp)
                        // Switching between login and register clears the toast but keeps email,
                        // password and code, so typed values carry over.
                        TextButton({ mode = if (register) "login" else "register"; toast = "" }, enabled = !busy) { Text(tr(if (register) "去登录" else "去注册"), fontSize = 12.sp) }
                        if (!register) {
                            Box(Modifier.weight(1f))
                            TextButton({ mode = "recover"; toast = "" }, enabled = !busy, content = forgotPasswordLabel)
                        }
                    }
                }
            }
            AccountToast(toast) { toast = "" }
        }
    }
    // Confirm sets accepted before calling submit. Because submit reads accepted from its
    // MutableState, the retried submission sees true and passes the consent check.
    if (consent) {
        AlertDialog(
            onDismissRequest = { consent = false },
            title = { Text(tr("提示")) },
            text = { Text(tr(AuthPolicy.consentRequired)) },
            confirmButton = { TextButton({ consent = false; accepted = true; submit() }) { Text(tr("同意并继续")) } },
            dismissButton = { TextButton({ consent = false }) { Text(tr("取消")) } },
        )
    }
}
