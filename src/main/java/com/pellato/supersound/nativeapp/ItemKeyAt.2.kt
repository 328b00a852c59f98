package com.pellato.supersound.nativeapp

private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Maps a grid index to its item's key. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
