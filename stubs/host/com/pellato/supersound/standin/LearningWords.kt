package com.pellato.supersound.standin

import org.json.JSONObject

/**
 * The learning backend's language side, a plain stand-in for its dictionary and translation
 * models: a small English-Chinese word list. A lookup finds an entry by its English headword or
 * its Chinese meaning; a sentence is translated word by word (longest match first), words the list
 * lacks kept as they are. Nothing here is a fixed answer: every result is computed from the text.
 */
object LearningWords {
    class Entry(val en: String, val zh: String, val phonetic: String, val part: String, val exampleEn: String, val exampleZh: String)

    val entries = listOf(
        Entry("hello", "你好", "/həˈloʊ/", "int.", "Hello, nice to meet you.", "你好，很高兴认识你。"),
        Entry("coffee", "咖啡", "/ˈkɔːfi/", "n.", "I'd like a cup of coffee.", "我想要一杯咖啡。"),
        Entry("latte", "拿铁", "/ˈlɑːteɪ/", "n.", "Could I get a latte, please?", "请给我一杯拿铁好吗？"),
        Entry("tea", "茶", "/tiː/", "n.", "A cup of tea, please.", "请来一杯茶。"),
        Entry("water", "水", "/ˈwɔːtər/", "n.", "Can I have some water?", "可以给我一些水吗？"),
        Entry("cup", "杯", "/kʌp/", "n.", "One cup is enough.", "一杯就够了。"),
        Entry("large", "大", "/lɑːrdʒ/", "adj.", "A large one, please.", "请来大杯的。"),
        Entry("small", "小", "/smɔːl/", "adj.", "A small cup is fine.", "小杯就好。"),
        Entry("please", "请", "/pliːz/", "adv.", "Water, please.", "请给我水。"),
        Entry("thank you", "谢谢", "/ˈθæŋk juː/", "phr.", "Thank you for your help.", "谢谢你的帮助。"),
        Entry("room", "房间", "/ruːm/", "n.", "My room is on the fifth floor.", "我的房间在五楼。"),
        Entry("hotel", "酒店", "/hoʊˈtel/", "n.", "The hotel is near the station.", "酒店在车站附近。"),
        Entry("reservation", "预订", "/ˌrezərˈveɪʃn/", "n.", "I have a reservation.", "我有预订。"),
        Entry("breakfast", "早餐", "/ˈbrekfəst/", "n.", "Is breakfast included?", "含早餐吗？"),
        Entry("night", "晚", "/naɪt/", "n.", "Two nights, please.", "请订两晚。"),
        Entry("key", "钥匙", "/kiː/", "n.", "Here is your key.", "这是你的钥匙。"),
        Entry("music", "音乐", "/ˈmjuːzɪk/", "n.", "I listen to music every day.", "我每天听音乐。"),
        Entry("sleep", "睡觉", "/sliːp/", "v.", "I sleep well at night.", "我晚上睡得很好。"),
        Entry("apple", "苹果", "/ˈæpl/", "n.", "She eats an apple.", "她吃一个苹果。"),
        Entry("friend", "朋友", "/frend/", "n.", "He is my friend.", "他是我的朋友。"),
        Entry("good morning", "早上好", "/ɡʊd ˈmɔːrnɪŋ/", "phr.", "Good morning, everyone.", "大家早上好。"),
        Entry("today", "今天", "/təˈdeɪ/", "adv.", "It is sunny today.", "今天天气晴朗。"),
        Entry("tomorrow", "明天", "/təˈmɑːroʊ/", "adv.", "See you tomorrow.", "明天见。"),
        Entry("like", "喜欢", "/laɪk/", "v.", "I like tea.", "我喜欢茶。"),
        Entry("want", "想要", "/wɑːnt/", "v.", "I want a room.", "我想要一个房间。"),
        Entry("my", "我的", "/maɪ/", "det.", "This is my book.", "这是我的书。"),
        Entry("book", "书", "/bʊk/", "n.", "I read a book.", "我读一本书。"),
        Entry("I", "我", "/aɪ/", "pron.", "I am here.", "我在这里。"),
        Entry("you", "你", "/juː/", "pron.", "Are you ready?", "你准备好了吗？"),
        Entry("is", "是", "/ɪz/", "v.", "It is good.", "它是好的。"),
        Entry("good", "好", "/ɡʊd/", "adj.", "That is a good idea.", "那是个好主意。"),
        Entry("one", "一", "/wʌn/", "num.", "One ticket, please.", "请给我一张票。"),
        Entry("two", "两", "/tuː/", "num.", "Two cups of tea.", "两杯茶。"),
        Entry("name", "名字", "/neɪm/", "n.", "My name is Ada.", "我的名字是 Ada。"),
    )

    fun chinese(text: String) = text.any { it in '\u4e00'..'\u9fff' }

    /** The entry whose headword or meaning is the text, if the list has one. */
    fun lookup(text: String): Entry? = text.trim().trimEnd('.', '!', '?', '。', '！', '？').let { word ->
        entries.firstOrNull { it.en.equals(word, ignoreCase = true) || it.zh == word }
    }

    fun card(entry: Entry, requestId: String) = JSONObject().put("requestId", requestId).put("headwordEn", entry.en).put("meaningZh", entry.zh)
        .put("phonetic", entry.phonetic).put("partOfSpeech", entry.part).put("exampleEn", entry.exampleEn).put("exampleZh", entry.exampleZh)

    /** Chinese to English or English to Chinese, by which script the text is in. */
    fun translate(text: String): String = if (chinese(text)) toEnglish(text) else toChinese(text)

    private fun toChinese(text: String): String {
        val words = Regex("[A-Za-z']+|[^A-Za-z'\\s]").findAll(text).map { it.value }.toList()
        val out = StringBuilder()
        var index = 0
        while (index < words.size) {
            // Two-word entries ("thank you") before single words.
            val pair = if (index + 1 < words.size) lookup(words[index] + " " + words[index + 1]) else null
            val entry = pair ?: lookup(words[index])
            out.append(entry?.zh ?: words[index].let { if (it[0].isLetter()) " $it " else mark(it) })
            index += if (pair != null) 2 else 1
        }
        return out.toString().replace(Regex(" +"), " ").trim()
    }

    private fun toEnglish(text: String): String {
        val words = mutableListOf<String>()
        var index = 0
        while (index < text.length) {
            val entry = entries.filter { text.startsWith(it.zh, index) }.maxByOrNull { it.zh.length }
            if (entry != null) { words += entry.en; index += entry.zh.length; continue }
            val char = text[index++]
            if (char in "，。！？,.!?") words += mark(char.toString()) else if (!char.isWhitespace()) words += char.toString()
        }
        return words.joinToString(" ").replace(Regex(" ([,.!?])"), "$1").replaceFirstChar { it.uppercase() }
    }

    private fun mark(value: String) = when (value) { "，" -> ","; "。" -> "."; "！" -> "!"; "？" -> "?"; "," -> "，"; "." -> "。"; "!" -> "！"; "?" -> "？"; else -> value }
}
