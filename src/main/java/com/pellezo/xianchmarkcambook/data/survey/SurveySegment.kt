package com.pellezo.xianchmarkcambook.data.survey

/**
 * 分段 · 两测量点之间的距离 / 方位角 / 高差。
 */
data class SurveySegment(
    val index: Int,
    val fromSeq: Int,
    val toSeq: Int,
    val distanceMeters: Double,
    val bearingDegrees: Double,
    val elevationDeltaM: Double?,
)
