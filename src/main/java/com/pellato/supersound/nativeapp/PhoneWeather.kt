/*
 * Answers a weather question for an assistant area by fetching JSON from a weather service on a
 * background thread and turning it into a localized sentence. Each query call cancels the previous
 * pending cancellation token and installs its own under the ownership lock. Replies are posted
 * through dispatch, which by default runs them on the main looper. They reach done or error only
 * while that token is still pending, uncancelled and valid() holds. Finished answers are cached by
 * area label, rounded coordinates, question and language, and an injected transport function
 * replaces the HTTP call.
 */
package com.pellato.supersound.nativeapp

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// 每次天气查询都会取消旧请求；异步回复只在同一取消 token 仍有效且 valid() 为真时交付。
// 结果按“位置+问题+语言”缓存。
internal class PhoneWeather(
  private val transport: ((String) -> JSONObject)? = null,
  private val dispatch: (() -> Unit) -> Unit = { Handler(Looper.getMainLooper()).post(it) },
  private val now: () -> Long = System::currentTimeMillis,
  private val callFactory: Call.Factory = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .callTimeout(20, TimeUnit.SECONDS)
    .followRedirects(false)
    .build(),
) {
  // Lock for pending; cache has its own lock, and where both are held ownership is taken first.
  private val ownership = Any()
  private var pending: RequestCancellation? = null
  // Maps a cache key to the received time, the expiry time from WeatherQuestion.cacheUntil, and
  // the finished sentence.
  private val cache = LinkedHashMap<String, Triple<Long, Long, String>>()

  // Clearing pending as well as cancelling it makes any reply already in flight fail queryLive and
  // be dropped.
  fun cancel() = synchronized(ownership) {
    pending?.cancel()
    pending = null
  }

  fun query(area: AssistantArea, question: String, valid: () -> Boolean, done: (String) -> Unit, error: (String) -> Unit) {
    val cancellation = RequestCancellation()
    // The new token becomes pending before the thread starts, so the older query loses its claim
    // to deliver.
    synchronized(ownership) {
      pending?.cancel()
      pending = cancellation
    }
    // Language is read once on the caller's thread so the cache key, templates and date format all
    // agree even if the locale changes mid-query.
    val queryLanguage = NativeLocale.code
    Thread({
      try {
        val latitude = area.latitude
        val longitude = area.longitude
        // Null, NaN or infinite coordinates, or values outside the latitude and longitude ranges,
        // end in the error callback.
        if (!(latitude?.isFinite() == true &&
          longitude?.isFinite() == true &&
          latitude in -90.0..90.0 &&
          longitude in -180.0..180.0)
        ) {
          throw WeatherFailure("位置坐标不正确")
        }
        // Rounds to two decimals, e.g. 31.23456 becomes 3123.456, rints to 3123 and gives 31.23,
        // so nearby positions share a cache entry and request.
        fun rounded(value: Double) = Math.rint(value * 100) / 100
        // Fills {0}, {1} and so on in the translated template with the values in order.
        fun text(key: String, vararg values: Any) = values.foldIndexed(LanguagePolicy.translate(key, queryLanguage)) { i, out, value ->
          out.replace("{$i}", value.toString())
        }
        val lat = rounded(latitude)
        val lng = rounded(longitude)
        val cacheKey = "${area.label}|$lat|$lng|$question|$queryLanguage"
        // A hit needs an age in [0, 300000) ms and now before the expiry. An entry stored at
        // 1,000,000 serves up to 1,299,999, and a clock set backwards gives a negative age and
        // misses.
        val hit = synchronized(cache) { cache[cacheKey] }?.takeIf { now() - it.first in 0 until 300_000 && now() < it.second }
        if (hit != null) {
          dispatch {
            if (queryLive(valid, cancellation)) {
              done(hit.third)
            }
          }
          return@Thread
        }
        val endpoint =
         "https://weather.visualcrossing.com/VisualCrossingWebServices/rest/services/timeline/$lat,$lng?unitGroup=metric&contentType=json&include=current,days&elements=datetime,datetimeEpoch,temp,tempmax,tempmin,windspeed,precipprob,icon"
        val json = queryJson(cancellation, endpoint)
        val receivedAt = now()
        // Response checks run before any field is read. A WeatherFailure from them shows its own
        // message; any other exception shows the generic one.
        WeatherQuestion.coordinates(json, lat, lng)
        val today = WeatherQuestion.today(json, receivedAt)
        val requestedDate = WeatherQuestion.date(question, today)
        WeatherQuestion.validate(json, receivedAt, requestedDate != null)
        val location = LanguagePolicy.translate(area.label, queryLanguage)
        val result =
          if (requestedDate == null) {
            val current = json.getJSONObject("currentConditions")
            val temp = WeatherQuestion.temperature(WeatherQuestion.number(current, "temp"))
            val wind = WeatherQuestion.number(current, "windspeed")
            if (wind !in 0.0..500.0) {
              throw WeatherFailure("天气查询失败，请稍后重试")
            }
            val condition = LanguagePolicy.translate(WeatherQuestion.condition(current.getString("icon")), queryLanguage)
            text("{0}当前气温{1}摄氏度，天气{2}，风速每小时{3}公里。", location, Math.rint(temp).toInt(), condition, Math.rint(wind).toInt())
          } else {
            // Only today through six days later is accepted.
            if (requestedDate !in today..WeatherQuestion.plus(today, 6)) {
              throw WeatherFailure("仅支持查询当地今天起七天的天气，请重新指定日期")
            }
            // Only the first seven days are searched, and exactly one must match; none or a
            // duplicate throws.
            val day = json.getJSONArray("days").let { days -> (0 until minOf(days.length(), 7)).map { days.getJSONObject(it) } }.singleOrNull {
              it.getString("datetime") == requestedDate
            } ?: throw WeatherFailure("仅支持查询当地今天起七天的天气，请重新指定日期")
            val low = WeatherQuestion.temperature(WeatherQuestion.number(day, "tempmin"))
            val high = WeatherQuestion.temperature(WeatherQuestion.number(day, "tempmax"))
            val rain = WeatherQuestion.number(day, "precipprob")
            if (low > high || rain !in 0.0..100.0) {
              throw WeatherFailure("天气查询失败，请稍后重试")
            }
            val condition = LanguagePolicy.translate(WeatherQuestion.condition(day.getString("icon")), queryLanguage)
            val dateText = SimpleDateFormat(when (queryLanguage) {
              "en" -> "MMMM d"
              "vi" -> "d 'tháng' M"
              else -> "M'月'd'日'"
            }, Locale.forLanguageTag(queryLanguage)).apply {
              // Formatting in UTC keeps the label independent of the phone's time zone.
              timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(WeatherQuestion.parseDay(requestedDate)))
            text(
              "{0}在{1}的天气预报：{2}，最低{3}摄氏度，最高{4}摄氏度，降水概率百分之{5}。",
              location,
              dateText,
              condition,
              Math.rint(low).toInt(),
              Math.rint(high).toInt(),
              Math.rint(rain).toInt(),
            )
          }
        synchronized(ownership) {
          // Only the still-current query writes the cache. Once 20 entries exist the whole map is
          // emptied rather than evicting one.
          if (pending == cancellation && !cancellation.cancelled) {
            synchronized(cache) {
              if (cache.size >= 20) {
                cache.clear()
              }
              cache[cacheKey] = Triple(
                receivedAt,
                WeatherQuestion.cacheUntil(json, receivedAt, requestedDate != null),
                result,
              )
            }
          }
        }
        dispatch {
          if (queryLive(valid, cancellation)) {
            done(result)
          }
        }
      } catch (failure: Exception) {
        dispatch {
          if (queryLive(valid, cancellation)) {
            error(if (failure is WeatherFailure) failure.message!! else "天气查询失败，请稍后重试")
          }
        }
      }
    }, "supersound-weather").apply {
      // A daemon thread does not block JVM shutdown.
      isDaemon = true
      start()
    }
  }

  // The token is checked under the lock, and valid() is called outside it.
  private fun queryLive(valid: () -> Boolean, cancellation: RequestCancellation) =
    synchronized(ownership) { pending == cancellation && !cancellation.cancelled } && valid()

  private fun queryJson(cancellation: RequestCancellation, url: String): JSONObject {
    // A token cancelled before the request throws here. The catch then posts an error that
    // queryLive suppresses.
    check(!cancellation.cancelled)
    // An injected transport skips HTTP and is never attached to the token, so cancel cannot
    // interrupt it.
    transport?.let { return it(url) }
    val call = callFactory.newCall(Request.Builder().url(url).build())
    // Attaching lets cancel() abort the HTTP call. If attach returns false, check throws and the
    // call is never executed.
    check(cancellation.attach { call.cancel() })
    return call.execute().use { response ->
      if (!response.isSuccessful) {
        throw WeatherFailure("天气服务暂不可用，请稍后重试")
      }
      JSONObject(response.body?.string() ?: throw WeatherFailure("天气服务暂不可用，请稍后重试"))
    }
  }
}
