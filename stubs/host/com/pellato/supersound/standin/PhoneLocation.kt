/*
 * Device stand-in (not a device): where the phone is, under Robolectric. A few named cities;
 * at(context, city) turns the network provider on and gives the phone a network fix there through
 * Robolectric's LocationManager shadow. Fix (registered in robolectric.properties) keeps that fix
 * current, as a phone's fused location is, so a later question still finds it fresh. Geocoding
 * (registered there in place of Robolectric's geocoder, which answers no name) is the phone's
 * geocoder over the same cities: by name (Chinese or English, the part before a comma) and by
 * coordinates (the nearest within about 50 km), in the geocoder's language. Two Springfields stand for
 * places that share a name.
 */
package com.pellato.supersound.standin

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.util.Locale
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

object PhoneLocation {
    class City(val zh: String, val en: String, val regionZh: String, val regionEn: String, val code: String, val latitude: Double, val longitude: Double)

    val cities = listOf(
        City("上海", "Shanghai", "上海市", "Shanghai", "CN", 31.2304, 121.4737),
        City("北京", "Beijing", "北京市", "Beijing", "CN", 39.9042, 116.4074),
        City("广州", "Guangzhou", "广东省", "Guangdong", "CN", 23.1291, 113.2644),
        City("巴黎", "Paris", "法兰西岛", "Île-de-France", "FR", 48.8566, 2.3522),
        City("伦敦", "London", "英格兰", "England", "GB", 51.5074, -0.1278),
        City("河内", "Hanoi", "河内市", "Hà Nội", "VN", 21.0278, 105.8342),
        City("斯普林菲尔德", "Springfield", "伊利诺伊州", "Illinois", "US", 39.7817, -89.6501),
        City("斯普林菲尔德", "Springfield", "马萨诸塞州", "Massachusetts", "US", 42.1015, -72.5898),
    )

    fun at(context: Context, name: String) {
        val city = cities.first { it.zh == name || it.en == name }
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = city.latitude; longitude = city.longitude; accuracy = 800f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun address(city: City, locale: Locale) = Address(locale).apply {
        val chinese = locale.language == "zh"
        locality = if (chinese) city.zh else city.en
        adminArea = if (chinese) city.regionZh else city.regionEn
        countryCode = city.code
        countryName = Locale("", city.code).getDisplayCountry(locale)
        latitude = city.latitude; longitude = city.longitude
    }

    @Implements(LocationManager::class)
    class Fix : ShadowLocationManager() {
        @Implementation
        override fun getLastKnownLocation(provider: String): Location? = super.getLastKnownLocation(provider)?.let {
            Location(it).apply { time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        }
    }

    @Implements(Geocoder::class)
    class Geocoding {
        private var locale: Locale = Locale.getDefault()

        @Implementation
        fun __constructor__(context: Context, locale: Locale) { this.locale = locale }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
            cities.filter { abs(it.latitude - latitude) < 0.45 && abs(it.longitude - longitude) < 0.45 }
                .minByOrNull { abs(it.latitude - latitude) + abs(it.longitude - longitude) }?.let { listOf(address(it, locale)) }.orEmpty().take(max)

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(getFromLocation(latitude, longitude, max))

        @Implementation
        fun getFromLocationName(name: String, max: Int): List<Address> {
            val wanted = name.substringBefore(',').substringBefore('，').trim()
            return cities.filter { it.zh == wanted || it.en.equals(wanted, true) }.map { address(it, locale) }.take(max)
        }

        @Implementation
        fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(getFromLocationName(name, max))

        companion object {
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }
    }
}
