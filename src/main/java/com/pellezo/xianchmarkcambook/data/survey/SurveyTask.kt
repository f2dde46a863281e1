package com.pellezo.xianchmarkcambook.data.survey

/**
 * 测绘任务 · 关联 punchIds 作为任务下的测量点，可为空。
 */
data class SurveyTask(
    val id: String,
    val title: String,
    val category: String,
    val area: String,
    val targetPoints: Int,
    val targetAccuracyM: Float,
    val linkedPunchIds: List<String> = emptyList(),
    val syncState: SurveySyncState = SurveySyncState.LOCAL,
    val syncReceiptId: String? = null,
    val syncedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val archived: Boolean = false,
)
