/*
 * Weather lookup error whose message is meant to be shown to the user.
 */
package com.pellato.supersound.nativeapp

class WeatherFailure(message: String) : IllegalArgumentException(message)
