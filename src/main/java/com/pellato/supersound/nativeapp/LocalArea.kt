/*
 * Finds the device's rough area for the assistant and turns a typed city name into a weather
 * location, both through Android's LocationManager and Geocoder. request reads cached or live
 * location fixes, reverse-geocodes the first usable one, and answers through done or error;
 * weatherCity forward-geocodes a name and passes the candidates to WeatherCity.select. Both entry
 * points call cancel first, so only one lookup owns the listener and timeout at a time. Every
 * callback carries the revision it started with and does nothing once cancel has moved revision
 * on. That is how stale timers, fixes and geocoder replies are dropped.
 */
package com.pellato.supersound.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import java.util.Locale

class LocalArea(private val context: Context) {
    /**
     * Timeouts and geocoder results are posted here, so done and error from those paths run on the
     * main thread; early failures and cache hits run on the caller's thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(LocationManager::class.java)
    private var listener: LocationListener? = null
    /**
     * The one pending deadline runnable; requestDeadline, the fallback timer and weatherCity
     * replace it, and cancel removes it.
     */
    private var timeout: Runnable? = null
    // 请求代次在每次取消时递增，过期的定位与逆地址解析回调据此丢弃。
    @Volatile
    private var revision = 0L
    /**
     * Filled only in requestResolveComplete, with entries split by coordinatesOnly and stamped
     * with elapsedRealtime, so a fallback delivered by the timer is never cached.
     */
    private val cachedAreas = AssistantAreaCache()

    companion object {
        // True when either the coarse or the fine location permission is granted.
        fun authorized(context: Context) =
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        fun permissionText(context: Context) =
            if (authorized(context)) "定位已允许，仅查询时获取大致区域"
            else "定位未允许，可手动输入城市继续"

        // cancel runs before error, so an error handler that starts a new request keeps its own
        // fresh state instead of having it wiped afterwards.
        private fun requestFail(
            revision: Long,
            area: LocalArea,
            valid: () -> Boolean,
            error: (String) -> Unit,
            message: String,
        ) {
            if (revision != area.revision) return
            area.cancel()
            if (valid()) error(message)
        }

        // Replaces any pending deadline. When delay milliseconds pass, requestFail reports
        // message, unless a later cancel has already changed the revision.
        private fun requestDeadline(
            area: LocalArea,
            revision: Long,
            valid: () -> Boolean,
            error: (String) -> Unit,
            delay: Long,
            message: String,
        ) {
            // 同一时间只在主线程队列中保留一个超时任务。
            area.timeout?.let(area.main::removeCallbacks)
            val next = Runnable { requestFail(revision, area, valid, error, message) }
            area.main.postDelayed(next, delay)
            area.timeout = next
        }

        private fun requestResolve(
            revision: Long,
            area: LocalArea,
            valid: () -> Boolean,
            resolving: Ref.BooleanRef,
            coordinatesOnly: Boolean,
            done: (AssistantArea) -> Unit,
            error: (String) -> Unit,
            location: Location,
        ) {
            // The first usable fix wins: resolving blocks later fixes, and age is converted to
            // seconds. For example, a fix taken 2,500,000,000 ns ago is passed as 2.5 s, together
            // with its accuracy in metres.
            if (revision != area.revision || !valid() || resolving.element ||
                !location.hasAccuracy() ||
                !AssistantAreaFix.usable(location.accuracy.toDouble(), (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000_000.0)
            ) return
            // 仅需坐标时准备坐标降级结果，城市解析失败也能返回当前位置。
            val fallback = if (coordinatesOnly) {
                AssistantArea("当前位置", latitude = location.latitude, longitude = location.longitude)
            } else {
                null
            }
            // 已获取可用位置，停止继续接收定位更新。
            resolving.element = true
            area.listener?.let { item -> runCatching { area.manager.removeUpdates(item) } }
            // With coordinates available, a 3-second timer hands back "current position" if
            // geocoding is slow. Otherwise a 10-second error deadline runs. Either one replaces
            // the 15-second deadline set in request.
            if (fallback != null) {
                area.timeout?.let(area.main::removeCallbacks)
                val next = Runnable {
                    requestResolveDeliverFallback(revision, area, valid, fallback, done)
                }
                area.main.postDelayed(next, 3000L)
                area.timeout = next
            } else {
                requestDeadline(
                    area,
                    revision,
                    valid,
                    error,
                    10000L,
                    "位置已获取，但城市解析失败，请重试或手动输入城市",
                )
            }
            // Without a geocoder, coordinate-only requests return the fallback at once and city
            // requests fail.
            if (!Geocoder.isPresent()) {
                if (fallback != null) requestResolveDeliverFallback(revision, area, valid, fallback, done)
                else requestFail(
                    revision,
                    area,
                    valid,
                    error,
                    "此设备的城市解析服务不可用，请手动输入城市",
                )
                return
            }
            val geocoder = Geocoder(area.context, Locale.forLanguageTag(NativeLocale.code))
            // API 33 and above use the asynchronous listener. Older versions make a blocking call
            // on a daemon thread so the main thread is not held. Errors and exceptions become an
            // empty address list.
            if (Build.VERSION.SDK_INT >= 33) {
                try {
                    geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                requestResolveComplete(
                                    coordinatesOnly, location, fallback, area, revision,
                                    valid, done, error, addresses,
                                )
                            }

                            override fun onError(errorMessage: String?) {
                                requestResolveComplete(
                                    coordinatesOnly, location, fallback, area, revision,
                                    valid, done, error, emptyList(),
                                )
                            }
                        },
                    )
                } catch (_: Exception) {
                    requestResolveComplete(
                        coordinatesOnly, location, fallback, area, revision,
                        valid, done, error, emptyList(),
                    )
                }
            } else {
                Thread(
                    {
                        // Skips the blocking lookup when the request was cancelled before the
                        // thread started.
                        if (revision != area.revision) return@Thread
                        val items = runCatching {
                            geocoder.getFromLocation(location.latitude, location.longitude, 1)
                        }.getOrNull() ?: emptyList()
                        requestResolveComplete(
                            coordinatesOnly, location, fallback, area, revision,
                            valid, done, error, items,
                        )
                    },
                    "supersound-region-geocode",
                ).apply { isDaemon = true }.start()
            }
        }

        private fun requestResolveDeliverFallback(
            revision: Long,
            area: LocalArea,
            valid: () -> Boolean,
            fallback: AssistantArea?,
            done: (AssistantArea) -> Unit,
        ) {
            if (revision != area.revision) return
            area.cancel()
            if (valid() && fallback != null) done(fallback)
        }

        private fun requestResolveComplete(
            coordinatesOnly: Boolean,
            location: Location,
            fallback: AssistantArea?,
            area: LocalArea,
            revision: Long,
            valid: () -> Boolean,
            done: (AssistantArea) -> Unit,
            error: (String) -> Unit,
            items: List<Address>,
        ) {
            // The label is the first non-blank value of locality, subAdminArea and adminArea. A
            // district is added only for city requests whose accuracy passes includesDistrict.
            // With no address, or no label, the result is the fallback, which is null for city
            // requests and so leads to a failure; any exception also gives null.
            val resolvedArea = runCatching {
                val item = items.firstOrNull()
                val label = listOf(item?.locality, item?.subAdminArea, item?.adminArea)
                    .firstNotNullOfOrNull { text -> text?.takeIf(String::isNotBlank) }
                val region = if (coordinatesOnly || !AssistantAreaFix.includesDistrict(location.accuracy.toDouble())) {
                    ""
                } else {
                    item?.subLocality ?: item?.subAdminArea ?: ""
                }
                if (label == null || label.isBlank()) {
                    fallback
                } else {
                    // Latitude and longitude come from fallback, so they are filled only for
                    // coordinate-only requests.
                    AssistantArea(label.trim(), region.trim(), fallback?.latitude, fallback?.longitude)
                }
            }.getOrNull()
            // The revision is checked again on the main thread, because the 3-second fallback or a
            // timeout may already have finished the request and called cancel.
            area.main.post {
                if (revision != area.revision) return@post
                if (!valid()) return@post area.cancel()
                if (resolvedArea == null) {
                    requestFail(
                        revision,
                        area,
                        valid,
                        error,
                        "位置已获取，但城市解析失败，请重试或手动输入城市",
                    )
                    return@post
                }
                // Cache first, then cancel, then done, so a done handler that starts another
                // request is not cancelled.
                area.cachedAreas.put(coordinatesOnly, resolvedArea, SystemClock.elapsedRealtime())
                area.cancel()
                done(resolvedArea)
            }
        }

        private fun weatherCityFail(
            revision: Long,
            area: LocalArea,
            valid: () -> Boolean,
            error: (String) -> Unit,
            message: String,
        ) {
            if (revision != area.revision) return
            area.cancel()
            if (valid()) error(message)
        }

        // Runs on the main thread and is guarded by revision like the location path.
        private fun weatherCityComplete(
            area: LocalArea,
            revision: Long,
            valid: () -> Boolean,
            target: AssistantArea,
            done: (AssistantArea) -> Unit,
            error: (String) -> Unit,
            items: List<Address>,
        ) {
            area.main.post {
                if (revision != area.revision) return@post
                if (!valid()) return@post area.cancel()
                try {
                    // 只保留有城市名称且带经纬度的候选地址。
                    val candidates = items.mapNotNull { item ->
                        val label = listOf(item.locality, item.subAdminArea, item.adminArea)
                            .firstNotNullOfOrNull { text -> text?.takeIf(String::isNotBlank) }
                        if (label == null || !item.hasLatitude() || !item.hasLongitude()) return@mapNotNull null
                        WeatherCity(
                            label.trim(),
                            (item.adminArea ?: "").trim(),
                            (item.countryName ?: "").trim(),
                            (item.countryCode ?: "").trim(),
                            item.latitude,
                            item.longitude,
                            (item.subAdminArea ?: "").trim(),
                        )
                    }
                    // select may throw. A WeatherFailure's message is passed to error unchanged;
                    // any other exception becomes the generic weather message.
                    val city = WeatherCity.select(target.label, candidates)
                    area.cancel()
                    done(city)
                } catch (failure: Exception) {
                    val message = if (failure is WeatherFailure) {
                        failure.message!!
                    } else {
                        "天气查询失败，请稍后重试"
                    }
                    weatherCityFail(revision, area, valid, error, message)
                }
            }
        }
    }

    /**
     * Incrementing revision invalidates every callback, timer and thread captured under an earlier
     * value, even those not removed here.
     */
    fun cancel() {
        revision += 1
        listener?.let { item -> runCatching { manager.removeUpdates(item) } }
        listener = null
        timeout?.let(main::removeCallbacks)
        timeout = null
    }

    /**
     * Order: cancel, capture the new revision, check permission and providers, use the cache, then
     * the 15 s deadline, then cached fixes, then live updates.
     */
    fun request(
        valid: () -> Boolean,
        done: (AssistantArea) -> Unit,
        error: (String) -> Unit,
        coordinatesOnly: Boolean = false,
    ) {
        cancel()
        val revision = this.revision
        if (!valid()) return
        if (!authorized(context)) {
            requestFail(
                revision,
                this,
                valid,
                error,
                "定位未允许，可手动输入城市继续",
            )
            return
        }
        // Whether fine location is granted decides, through AssistantAreaFix.providers, which
        // enabled providers may be used.
        val preciseLocationAllowed = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val enabledProviders = runCatching { manager.getProviders(true) }
            .getOrNull() ?: emptyList()
        // 按权限和系统版本筛选可用的定位源。
        val ready = AssistantAreaFix.providers(
            enabledProviders,
            preciseLocationAllowed,
            Build.VERSION.SDK_INT,
        )
        // If any enabled provider is not passive (for example [gps, passive]), location is only
        // "temporarily unavailable"; if only passive is enabled (or none), system location is
        // reported as off.
        if (ready.isEmpty()) {
            requestFail(
                revision,
                this,
                valid,
                error,
                if (enabledProviders.any { it != LocationManager.PASSIVE_PROVIDER }) {
                    "定位暂不可用，请手动输入城市继续"
                } else {
                    "系统定位服务已关闭，可手动输入城市"
                },
            )
            return
        }
        // 命中缓存时直接返回，省去定位与逆地址解析。
        val cached = cachedAreas.get(coordinatesOnly, SystemClock.elapsedRealtime())
        // A cache hit returns before any deadline or listener exists, so nothing is left to clean
        // up.
        if (cached != null) return done(cached)
        // Shared between the last-known pass and the live listener so only one fix is
        // reverse-geocoded.
        val resolving = Ref.BooleanRef()
        // 十五秒内未拿到可用位置则按失败处理。
        requestDeadline(
            this,
            revision,
            valid,
            error,
            15000L,
            "暂未获取到位置，请重试或手动输入城市",
        )
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                requestResolve(revision, this@LocalArea, valid, resolving, coordinatesOnly, done, error, location)
            }
            @Deprecated("Legacy callback")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }
        // Stored before any fix is handled so requestResolve and cancel can unregister it.
        listener = locationListener
        try {
            // 先取各定位源可用的最近缓存位置，选其中最新的一个。
            ready
                .mapNotNull { provider ->
                    runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                }
                .filter { location ->
                    location.hasAccuracy() &&
                        AssistantAreaFix.usable(
                            location.accuracy.toDouble(),
                            (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000_000.0,
                        )
                }
                .maxByOrNull { location -> location.elapsedRealtimeNanos }
                ?.let { location ->
                    requestResolve(revision, this, valid, resolving, coordinatesOnly, done, error, location)
                }
            // 缓存位置已开始解析时不再注册定位更新。
            if (resolving.element) return
            // Zero interval and zero distance ask for every update; failed registrations are not
            // counted. If no provider registers, the request fails at once rather than waiting 15
            // s.
            val active = ready.count { provider ->
                runCatching {
                    manager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper())
                }.isSuccess
            }
            if (active == 0) {
                requestFail(
                    revision,
                    this,
                    valid,
                    error,
                    "定位暂不可用，请手动输入城市继续",
                )
            }
        } catch (_: Exception) {
            requestFail(
                revision,
                this,
                valid,
                error,
                "定位暂不可用，请手动输入城市继续",
            )
        }
    }

    /**
     * Forward-geocodes target.label into up to ten candidates and reports a generic weather error
     * on a missing geocoder, an empty result or a 10-second timeout.
     */
    fun weatherCity(
        target: AssistantArea,
        valid: () -> Boolean,
        done: (AssistantArea) -> Unit,
        error: (String) -> Unit,
    ) {
        cancel()
        val revision = this.revision
        if (!valid()) return
        if (!Geocoder.isPresent()) {
            weatherCityFail(
                revision,
                this,
                valid,
                error,
                "天气查询失败，请稍后重试",
            )
            return
        }
        // Set directly, not through requestDeadline, because cancel has just cleared the previous
        // timeout.
        val next = Runnable {
            weatherCityFail(
                revision,
                this,
                valid,
                error,
                "天气查询失败，请稍后重试",
            )
        }
        main.postDelayed(
            next,
            10000L,
        )
        timeout = next
        val geocoder = Geocoder(
            context,
            Locale.forLanguageTag(NativeLocale.code),
        )
        // 按城市名称查询，最多取十个候选地址。
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                geocoder.getFromLocationName(
                    target.label,
                    10,
                    object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) =
                            weatherCityComplete(
                                this@LocalArea,
                                revision,
                                valid,
                                target,
                                done,
                                error,
                                addresses,
                            )

                        override fun onError(errorMessage: String?) =
                            weatherCityComplete(
                                this@LocalArea,
                                revision,
                                valid,
                                target,
                                done,
                                error,
                                emptyList(),
                            )
                    },
                )
            } catch (_: Exception) {
                weatherCityComplete(
                    this,
                    revision,
                    valid,
                    target,
                    done,
                    error,
                    emptyList(),
                )
            }
        } else {
            Thread(
                {
                    // The same stale-revision check as in the location thread, made before the
                    // blocking name lookup.
                    if (revision != this.revision) return@Thread
                    val items = runCatching {
                        geocoder.getFromLocationName(target.label, 10)
                    }.getOrNull()
                    weatherCityComplete(
                        this,
                        revision,
                        valid,
                        target,
                        done,
                        error,
                        items ?: emptyList(),
                    )
                },
                "supersound-weather-city",
            ).apply { isDaemon = true }.start()
        }
    }
}
