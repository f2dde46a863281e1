/*
 * Holds one survey point's position, accuracy and capture time, built from a punch record by
 * copying the matching fields.
 */
package com.pellezo.xianchmarkcambook.data.survey

import com.pellezo.xianchmarkcambook.data.punch.PunchRecord

/**
 * 测绘测量点 · 取自 PunchRecord 的子集。
 */
data class SurveyPoint(
    val id: String,
    val seq: Int,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val accuracy: Float,
    val timestamp: Long,
) {
    companion object {
        /**
         * Copies each field as is, with no unit conversion or checks, so the point keeps the
         * punch's id and seq; a null altitude stays null.
         */
        fun fromPunch(p: PunchRecord) = SurveyPoint(
            id = p.id,
            seq = p.seq,
            latitude = p.latitude,
            longitude = p.longitude,
            altitude = p.altitude,
            accuracy = p.accuracy,
            timestamp = p.timestamp,
        )
    }
}
