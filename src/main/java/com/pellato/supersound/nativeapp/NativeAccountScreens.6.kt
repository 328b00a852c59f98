package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableState

// Small helpers that write values into screen state for the about, password recovery and
// personal information dialogs.

private fun resetAboutUsPage(state: MutableState<String>) {
    setAboutUsPage(state, "")
}

private fun showPrivacyPage(state: MutableState<String>) {
    setAboutUsPage(state, "privacy")
}

private fun showTermsPage(state: MutableState<String>) {
    setAboutUsPage(state, "terms")
}

/**
 * Each setter stores the value exactly as given, with no trimming or validation, so an empty
 * string is kept like any other value.
 */
private fun setRecoveryEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryCode(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passing null clears the stored receipt.
 */
private fun setRecoveryReceipt(state: MutableState<EmailCodeReceipt?>, value: EmailCodeReceipt?) {
    state.value = value
}

private fun setRecoveryPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryConfirmation(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryNewPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalPhone(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalAddress(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalBirthday(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalReceipt(state: MutableState<EmailCodeReceipt?>, value: EmailCodeReceipt?) {
    state.value = value
}

/**
 * Every about-page change in this file goes through here, so "privacy", "terms" and the reset
 * value are written only by the helpers above.
 */
private fun setAboutUsPage(state: MutableState<String>, value: String) {
    state.value = value
}
