package com.pellato.supersound.nativeapp

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Adapts an item-based content-type lambda to the index-based form.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
