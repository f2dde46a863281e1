/*
 * Builds an offline traverse summary from survey points. Points are ordered by time and each
 * neighbouring pair becomes a segment, and summing the segment lengths gives the path length. The
 * closure error is the straight distance from the first point to the last. Altitude range and
 * accuracy pass rates are also collected, and together they set a letter grade and one
 * recommendation. evaluatePunches converts punch records into points and then evaluates them the
 * same way.
 */
package com.pellezo.xianchmarkcambook.data.survey

import com.pellezo.xianchmarkcambook.data.punch.PunchRecord
import com.pellezo.xianchmarkcambook.util.GeoMath

/**
 * 闭合差与测量精度计算（本地离线）。
 */
object SurveyClosureEngine {

    fun evaluate(
        points: List<SurveyPoint>,
        targetPoints: Int = 5,
        targetAccuracyMeters: Float = 15f,
    ): SurveyClosureReport {
        // Sorting by timestamp makes the segment order and the first and last points independent
        // of input order.
        val sorted = points.sortedBy { it.timestamp }
        val n = sorted.size
        // Clamping keeps the completion division from dividing by zero and the threshold at least
        // 1 m, e.g. targetPoints 0 becomes 1.
        val targetCount = targetPoints.coerceAtLeast(1)
        val targetM = targetAccuracyMeters.coerceAtLeast(1f)

        val segments = mutableListOf<SurveySegment>()
        var pathLen = 0.0
        // An empty list has lastIndex -1, so there are no iterations; n points yield n-1 segments.
        for (i in 0 until sorted.lastIndex) {
            val a = sorted[i]
            val b = sorted[i + 1]
            val dist = GeoMath.haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)
            val brg = GeoMath.bearingDegrees(a.latitude, a.longitude, b.latitude, b.longitude)
            val dAlt = when {
                a.altitude != null && b.altitude != null -> b.altitude - a.altitude
                else -> null
            }
            pathLen += dist
            segments.add(
                SurveySegment(
                    index = i + 1,
                    fromSeq = a.seq,
                    toSeq = b.seq,
                    distanceMeters = dist,
                    bearingDegrees = brg,
                    elevationDeltaM = dAlt,
                ),
            )
        }

        val closure = if (n >= 2) {
            val first = sorted.first()
            val last = sorted.last()
            GeoMath.haversineMeters(first.latitude, first.longitude, last.latitude, last.longitude)
        } else {
            0.0
        }
        // For example, a 30 m closure over a 100 m path gives 0.3, which triggers the closure
        // recommendation below.
        val closureRatio = if (pathLen > 0) closure / pathLen else 0.0

        val alts = sorted.mapNotNull { it.altitude }
        val altMin = alts.minOrNull()
        val altMax = alts.maxOrNull()
        val elevSpan = if (altMin != null && altMax != null) altMax - altMin else null

        val accs = sorted.map { it.accuracy }
        // 只统计有限且小于 10000 m 的精度值
        val accsDisplay = accs.filter { it.isFinite() && it < 10_000f }
        val avgAcc = if (accsDisplay.isNotEmpty()) accsDisplay.average().toFloat() else null
        val passCount = if (accsDisplay.isEmpty()) 0 else accsDisplay.count { it <= targetM }
        // The divisor is n, not the filtered count, so points whose accuracy was filtered out
        // count as failures: with 5 points, 1 filtered and 3 within target, the rate is 0.6.
        val passRate = if (n > 0) passCount.toFloat() / n else 0f
        val completion = (n.toFloat() / targetCount).coerceIn(0f, 1f)

        val grade = when {
            // A missing average becomes MAX_VALUE, so grade A also needs at least one usable
            // accuracy value.
            n >= maxOf(targetCount, 2) && passRate >= 0.80f && (avgAcc ?: Float.MAX_VALUE) <= targetM -> "A"
            n >= 2 && passRate >= 0.50f -> "B"
            else -> "C"
        }

        // Branches are checked in order, so the first match wins: 3 of 5 points at a 40% pass rate
        // reports low precision, not incompleteness.
        val recommendation = when {
            n == 0 -> "尚未采集测绘点，请先关联或现场直拍采点"
            n == 1 -> "当前仅 1 个控制点，至少再采 1 点以计算导线里程与闭合差"
            passRate < 0.50f -> "高精度达标率偏低（${(passRate * 100).toInt()}%），建议空旷处复测超限点"
            n < targetCount -> "已完成 $n/$targetCount 点，建议补齐剩余控制点后闭合核校"
            closureRatio > 0.25 -> "闭合差占总里程 ${(closureRatio * 100).toInt()}%，若为闭合环线请检查起终点"
            else -> "导线点位与精度均达标，可直接同步回执并导出勘察报告"
        }

        return SurveyClosureReport(
            pointCount = n,
            targetPoints = targetCount,
            targetAccuracyMeters = targetM,
            totalPathMeters = pathLen,
            closureErrorMeters = closure,
            closureRatio = closureRatio,
            elevationMinM = altMin,
            elevationMaxM = altMax,
            elevationSpanMeters = elevSpan,
            avgAccuracyMeters = avgAcc,
            passCount = passCount,
            passRate = passRate,
            completionRate = completion,
            grade = grade,
            recommendation = recommendation,
            segments = segments,
        )
    }

    fun evaluatePunches(
        records: List<PunchRecord>,
        targetPoints: Int = 5,
        targetAccuracyMeters: Float = 15f,
    ): SurveyClosureReport =
        evaluate(records.map { SurveyPoint.fromPunch(it) }, targetPoints, targetAccuracyMeters)
}
