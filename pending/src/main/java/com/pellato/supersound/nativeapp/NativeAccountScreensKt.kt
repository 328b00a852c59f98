package com.pellato.supersound.nativeapp

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import org.json.JSONObject

// Save actions for the personal information dialog: saving a name, and saving an email change
// with its verification code and password.
private fun saveName(api: Api, input: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>, done: (() -> Unit, (String) -> Unit) -> Unit) {
    val name = AccountFormPolicy.displayName(readName(input))
    if (name.isEmpty()) return writeMessage(message, "昵称不能为空")
    writeBusy(busy, true)
    api.run({ api.request("/account/native/name", "PUT", JSONObject().put("name", name)) }, {
        // Input is cleared only on success; busy is reset on every path.
        done({
            writeBusy(busy, false)
            writeInput(input, "")
            writeMessage(message, "保存成功")
        }, {
            writeBusy(busy, false)
            writeMessage(message, it)
        })
    }, {
        writeBusy(busy, false)
        writeMessage(message, it)
    })
}

private fun saveEmail(
    controller: SoftwareKeyboardController?,
    api: Api,
    input: MutableState<String>,
    receipt: MutableState<EmailCodeReceipt?>,
    code: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    done: () -> Unit
) {
    val email = try {
        val value = AccountFormPolicy.email(readEmail(input))
        val request = readReceipt(receipt)
        // The receipt must fit this address and the "email" purpose at the monotonic boot clock,
        // which wall-clock changes don't shift; the code must be exactly 6 characters.
        if (request?.usable(value, "email", SystemClock.elapsedRealtime()) != true || readCode(code).length != 6) {
            throw IllegalArgumentException("请获取并输入6位邮箱验证码")
        }
        value
    } catch (exc: Exception) {
        // Validation errors reach the user only as the exception message; a null message shows as
        // empty.
        writeMessage(message, exc.message.orEmpty())
        return
    }
    writeBusy(busy, true)
    // The keyboard hides only after validation passes.
    controller?.hide()
    api.run({
        val body = JSONObject().put("email", email).put("code", readCode(code))
        val currentReceipt = readReceipt(receipt)!!
        api.request("/account/native/email", "PUT", body.put("requestId", currentReceipt.id).put("password", readPassword(password)))
    }, {
        writeBusy(busy, false)
        api.clear()
        done()
    }, {
        writeBusy(busy, false)
        writeMessage(message, it)
    })
}
