package com.pellato.supersound.nativeapp

class AssistantAreaCache {
    /**
     * Holds one entry per key, and a put replaces the old one. Entries stay fresh from 0 to
     * 119,999 ms, and a time before the record counts as stale.
     */
    private val entries = mutableMapOf<Boolean, Pair<AssistantArea, Long>>()

    /**
     * 在有效期内重用已解析区域。
     * @param coordinatesOnly 缓存键：是否仅使用坐标
     * @param now 调用方提供的当前时间
     * @return 新鲜的缓存区域，否则返回null
     */
    fun get(coordinatesOnly: Boolean, now: Long): AssistantArea? =
        entries[coordinatesOnly]?.takeIf { now - it.second in 0 until CACHE_MS }?.first

    /**
     * 记录已解析区域及其记录时间。
     * @param coordinatesOnly 缓存键：是否仅使用坐标
     * @param area 已解析区域
     * @param now 记录时的时间
     */
    fun put(coordinatesOnly: Boolean, area: AssistantArea, now: Long) { entries[coordinatesOnly] = area to now }

    private companion object {
        const val CACHE_MS = 120_000L
    }
}
