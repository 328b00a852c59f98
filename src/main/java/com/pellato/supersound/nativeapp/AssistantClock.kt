/*
 * Formats device time as a spoken answer. English uses 12-hour time with AM/PM, for example "It is
 * 2:05 PM.". Vietnamese uses H:mm inside a translated template. Every other language uses the
 * 24-hour Chinese pattern.
 */
package com.pellato.supersound.nativeapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AssistantClock {
    /**
     * 基于设备时间生成本地化的时间回答。
     * @param now 当前时刻
     * @param zone 设备时区
     * @param language 应用语言代码
     * @return 本地化时间回答
     */
    fun reply(now: Date = Date(), zone: TimeZone = TimeZone.getDefault(), language: String = NativeLocale.code): String {
        val format = SimpleDateFormat(
            if (language == "vi") "H:mm" else if (language == "en") "h:mm a" else "H点mm分",
            Locale.US
        ).apply { timeZone = zone }
        val time = format.format(now)
        if (language == "en") return "It is $time."
        if (language == "vi") return LanguagePolicy.translate("\u73b0\u5728\u662f{0}\u3002", language).replace("{0}", time)
        return "现在是${time}。"
    }
}
