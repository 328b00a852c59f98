package com.pellato.supersound.nativeapp

// Default per-item value: none.
private object NullItemKey : (Any?) -> Any? {
    /**
     * This ignores the item, so every item gets null.
     */
    override fun invoke(item: Any?): Any? = null
}
