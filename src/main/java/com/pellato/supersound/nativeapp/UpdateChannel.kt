/*
 * Release channels mapping an id to a package name and download path.
 */
package com.pellato.supersound.nativeapp

enum class UpdateChannel(val id: String, val packageName: String) {
    PREVIEW("native-preview", "com.pellato.supersound.nativepreview"),
    OVERSEAS("native-overseas", "com.pellato.supersound"),
    ;

    /**
     * For example, PREVIEW gives "/downloads/supersound/native-preview/".
     */
    val path get() = "/downloads/supersound/$id/"
}
