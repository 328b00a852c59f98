/*
 * Adapts a per-item content-type function into a lookup by position in a fixed list.
 */
package com.pellato.supersound.nativeapp

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
