/*
 * Carries the message of a failed learning request, with an optional status number and code.
 */
package com.pellato.supersound.nativeapp

data class LearningFailure(
    val status: Int = 0,
    val code: String = "",
    val message: String
)
