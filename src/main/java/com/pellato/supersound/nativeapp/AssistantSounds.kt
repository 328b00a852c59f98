/*
 * Matches spoken or typed queries against sound tracks using one shared normalization: Unicode
 * NFKD decomposition, lowercasing, and dropping every character that is not a letter or digit. The
 * groups and aliases tables map display names to space-separated keywords. isSleepQuery checks a
 * query against all of these terms, search scores tracks with local audio by title, category and
 * keyword hits, and autoplayCandidate returns a track only when the match is unambiguous.
 */
package com.pellato.supersound.nativeapp

import java.text.Normalizer

object AssistantSounds {
  /**
   * Category labels mapped to keywords; search finds the entry by the label that categoryLabel
   * returns for a track.
   */
  private val groups = mapOf(
    "" to "nature natural outdoors naturalsounds 自然声音",
    "" to "animals animal animalsounds 动物",
    "" to "",
    "ASMR" to "asmr asmrsounds 自发性知觉经络反应",
    "" to ""
  )

  /**
   * Title fragments mapped to keywords; search uses an entry when its key occurs in the raw track
   * title, and autoplayCandidate compares its normalized key with whole titles.
   */
  private val aliases = mapOf(
    "" to "campfire fire fireplace bonfire 火焰 炉火",
    "" to "wind breeze 风",
    "" to "",
    "" to "thunder 雷雨",
    "" to "rain rainfall rainsounds 雨声 下雨声",
    "" to "snow snowfall 雪",
    "" to "stream creek river running water 流水 溪流",
    "子宫音效（胎音）" to "womb baby heartbeat 胎音 子宫",
    "" to "bird birds 鸟叫",
    "" to "",
    "" to "",
    "" to "cicada",
    "" to "cricket"
  )

  /**
   * Example: "Rain, Rainfall!" becomes "rainrainfall"; accented letters lose their marks because
   * NFKD splits off combining marks, which are not letters and are filtered out.
   */
  fun normalized(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKD)
    .lowercase().filter(Char::isLetterOrDigit)

  fun isSleepQuery(query: String): Boolean {
    val terms = groups.keys + aliases.keys + (groups.keys + aliases.keys)
      .map { tr(it) } + groups.values.flatMap { it.split(' ') } +
      aliases.values.flatMap { it.split(' ') } + listOf("","","","","","sleep","sounds","relax","whitenoisesounds","sleepmusic","ambient","nature")
    // Every term is normalized the same way and blanks are dropped, so the query must equal one
    // whole term, not merely contain it.
    return normalized(query) in terms.map { normalized(it) }.filter(String::isNotBlank).toSet()
  }
  fun artistMatches(requested: String, track: Track) = requested.isBlank() ||
    track.artists.any { normalized(it) == normalized(requested) }

  fun autoplayCandidate(query: String, artist: String, tracks: List<Track>): Track? {
    // With an artist given, only that artist's tracks with exactly the requested title are considered.
    val pool = if (artist.isBlank()) tracks else tracks.filter { track ->
      track.localAudio.isBlank() && artistMatches(artist, track) && normalized(track.title) == normalized(query)
    }
    // A single candidate is returned only if it has local audio or its title matches the query;
    // otherwise the result is null.
    if (pool.size == 1) {
      val track = pool.first()
      return track.takeIf { it.localAudio.isNotBlank() || normalized(it.title) == normalized(query) }
    }
    // Removing "whitenoise" lets "Rain white noise" (normalized "rainwhitenoise") match a track
    // titled "Rain".
    val normalizedQuery = normalized(query).replace("whitenoise", "")
    // Exact title matches decide the result: one match is returned, and several give null rather
    // than a guess.
    pool.filter { normalized(it.title) == normalizedQuery }.let { exact -> if (exact.isNotEmpty()) return exact.singleOrNull() }
    if (artist.isNotBlank()) return null
    val matchedNames = aliases.filterValues { alias -> alias.split(' ').any { normalized(it) == normalizedQuery } }
      .keys.map { normalized(it) }.distinct()
    // Zero or several matching alias names make the query ambiguous, so nothing is autoplayed.
    if (matchedNames.size != 1) return null
    return pool.filter { it.localAudio.isNotBlank() && normalized(it.title) == matchedNames.first() }.singleOrNull()
  }
  fun search(query: String, tracks: List<Track>): List<Track> {
    val normalized = normalized(query).replace("whitenoise", "")
    if (normalized.isEmpty()) return emptyList()
    if (normalized in listOf("", "", "", "", "", "", "", "")) return tracks.filter { it.localAudio.isNotBlank() }
    return tracks.withIndex().mapNotNull { (index, track) ->
      if (track.localAudio.isBlank()) return@mapNotNull null
      val title = normalized(track.title)
      val category = categoryLabel(track.category)
      // Base scores: exact title 100, title containing the query 80, category name 50; later
      // checks only raise the score through maxOf.
      var score = when {
        title == normalized -> 100
        normalized in title -> 80
        normalized(category) == normalized -> 50
        else -> 0
      }
      if ((groups[category] ?: "").split(' ').any { normalized(it) == normalized }) score = maxOf(score, 50)
      aliases.filterKeys { it in track.title }.values.forEach { alias ->
        if (alias.split(' ').any { normalized(it) == normalized }) score = maxOf(score, 70)
      }
      // AssistantSounds.normalized() strips punctuation, including Simplified Chinese punctuation.
      val translatedNormalized = normalized(LanguagePolicy.translate(track.title, NativeLocale.code))
      // The title translated into the current locale scores 100 on equality or 70 on containment
      // either way; containment needs a query longer than one character.
      if (translatedNormalized.isNotBlank() && (translatedNormalized == normalized || normalized.length > 1 && (translatedNormalized.contains(normalized) || normalized.contains(translatedNormalized)))) score = maxOf(score, if (translatedNormalized == normalized) 100 else 70)
      // Last resort: a query containing the whole title, e.g. "rainsounds" for "Rain", scores 60.
      if (score == 0 && normalized.length > 1 && title in normalized) score = 60
      // Keeping the index makes equal scores keep their input order after the sort.
      if (score > 0) Triple(score, index, track) else null
    }.sortedWith(compareByDescending<Triple<Int, Int, Track>> { it.first }.thenBy { it.second })
      .map { it.third }
  }
  /**
   * True only when the whole normalized text equals one normalized wake word.
   */
  fun wakeOnly(text: String, words: List<String>) = words.any { normalized(it) == normalized(text) }
  fun containsWake(text: String, words: List<String>) = words.any { word ->
    Regex("" + word.split(' ').joinToString("") { pattern ->
      Regex.escape(pattern)
    } + "").containsMatchIn(text)
  }
}
