package com.pellezo.xianchmarkcambook.data.survey

/** 连续测绘点集的测量汇总（闭合差、精度、推荐）。 */
data class SurveyClosureReport(
    val pointCount: Int,
    val targetPoints: Int,
    val targetAccuracyMeters: Float,
    val totalPathMeters: Double,
    val closureErrorMeters: Double,
    val closureRatio: Double,
    val elevationMinM: Double?,
    val elevationMaxM: Double?,
    val elevationSpanMeters: Double?,
    val avgAccuracyMeters: Float?,
    val passCount: Int,
    val passRate: Float,
    val completionRate: Float,
    val grade: String,
    val recommendation: String,
    val segments: List<SurveySegment>,
)
