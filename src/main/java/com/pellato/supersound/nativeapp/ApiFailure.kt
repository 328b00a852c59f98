/*
 * Carries an HTTP or payload status and a server error code with the message.
 */
package com.pellato.supersound.nativeapp

class ApiFailure(val status: Int, val code: String, message: String) : IllegalStateException(message)
