/*
 * Holds a city and an optional district, validated at construction, plus optional coordinates. It
 * builds search queries prefixed with the area label.
 */
package com.pellato.supersound.nativeapp

data class AssistantArea(
    val city: String,
    val district: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null
) {
    init {
        require(city.any(Char::isLetter)) { "请输入有效的城市或区县名称" }
        // Parts allow letters, digits, combining marks and the listed punctuation, up to 60 chars.
        // District may be empty.
        require(listOf(city, district).all { part ->
            part.length <= 60 && part.all { it.isLetterOrDigit() || Character.getType(it) == Character.NON_SPACING_MARK.toInt() || " -'’().·,&，".contains(it) }
        }) { "请输入有效的城市或区县名称" }
    }

    /**
     * For example, city A and district B give "A B".
     */
    val label get() = if (district.isBlank() || city == district) city else "$city $district"

    fun query(topic: String): String {
        /**
         * 将用户请求的话题限定在对应区域内。
         * @param topic 搜索话题
         * @return 以区域名称开头的查询
         */
        val query = "$label $topic"
        require(query.length <= 160) { "查询内容太长，请精简后重试" }
        return query
    }
}
