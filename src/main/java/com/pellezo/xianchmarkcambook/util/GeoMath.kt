/*
 * Turns pairs of latitude/longitude points into metre distances and compass bearings on a sphere.
 */
package com.pellezo.xianchmarkcambook.util

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 球面距离与方位角（平均地球半径 6371 km）。
 */
object GeoMath {
    private const val EARTH_RADIUS_M = 6_371_000.0

    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push h just outside [0, 1], where sqrt or asin would give NaN; for 0.001°
        // of latitude the result is about 111.195 m.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** 初始方位角，自正北顺时针，取值 [0, 360)。 */
    fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dLon)
        // atan2 gives (-180, 180]; adding 360 and taking the remainder maps it into [0, 360), so
        // due west (-90) becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
