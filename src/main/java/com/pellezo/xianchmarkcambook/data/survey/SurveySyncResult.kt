/*
 * Carries the outcome of one task sync: its receipt id, sync time, grade and point count.
 */
package com.pellezo.xianchmarkcambook.data.survey

data class SurveySyncResult(
    val taskId: String,
    val receiptId: String,
    val syncedAt: Long,
    val grade: String,
    val pointCount: Int,
)
