package com.pellato.supersound.nativeapp

private data class RequestSpeaker(val name: String = "", val mac: String = "")
