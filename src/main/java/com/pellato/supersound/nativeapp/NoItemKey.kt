/*
 * Supplies a per-item function that returns null for any item passed in.
 */
package com.pellato.supersound.nativeapp

private object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
