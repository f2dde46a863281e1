/*
 * Simulates a survey sync: it waits delayMs when positive, reads the injected clock, and returns a
 * result echoing the report's grade and point count with a receipt id built from the date plus a
 * hex hash.
 */
package com.pellezo.xianchmarkcambook.data.survey

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.absoluteValue
import kotlinx.coroutines.delay

/**
 * 测量同步的本地模拟实现：模拟弱网延迟后生成回执编号。
 */
class MockSurveySyncRepository(
    private val delayMs: Long = 500L,
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    suspend fun syncTask(task: SurveyTask, report: SurveyClosureReport): SurveySyncResult {
        if (delayMs > 0) delay(delayMs)
        val ts = clockMs()
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ts))
        // Reducing the hash modulo 0x10000 keeps it within four hex digits, e.g. 70000 becomes
        // 4464, printed as 1170.
        val hash = (task.id + ts + report.pointCount).hashCode().absoluteValue % 0x10000
        val receipt = "SRV-$dateStr-${"%04X".format(Locale.US, hash)}"
        return SurveySyncResult(
            taskId = task.id,
            receiptId = receipt,
            syncedAt = ts,
            grade = report.grade,
            pointCount = report.pointCount,
        )
    }
}
