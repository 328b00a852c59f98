/*
 * Pairs an API path with the form fields that AuthPolicy built.
 */
package com.pellato.supersound.nativeapp

data class AuthSubmission(val path: String, val fields: Map<String, String>)
