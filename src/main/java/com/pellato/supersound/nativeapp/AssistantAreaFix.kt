package com.pellato.supersound.nativeapp

/**
 * Age may range from -5 to 120. A district is kept only up to accuracy 5,000, and gps needs fine
 * permission or SDK 31 or later.
 */
object AssistantAreaFix {
    /**
     * 拒绝陈旧或不可靠的Android定位。
     * @param accuracy 定位半径
     * @param age 定位的时长
     * @return 定位是否可用
     */
    fun usable(accuracy: Double, age: Double): Boolean =
        accuracy.isFinite() && age.isFinite() && accuracy >= 0 &&
            accuracy <= 50_000 && age >= -5 && age <= 120

    /**
     * 选择可用于请求位置的定位提供器。
     * @param enabled 已启用的定位提供器
     * @param fine 是否已授予精准定位
     * @param sdk 当前Android SDK
     * @return 请求位置的提供器
     */
    fun providers(enabled: List<String>, fine: Boolean, sdk: Int): List<String> =
        enabled.filter { it == "network" || it == "fused" || (it == "gps" && (fine || sdk >= 31)) }

    /**
     * 仅在定位足够精确时包含区县。
     * @param accuracy 定位半径
     * @return 区县是否足够精准
     */
    fun includesDistrict(accuracy: Double): Boolean = accuracy >= 0 && accuracy <= 5_000
}
