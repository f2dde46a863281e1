package com.pellezo.xianchmarkcambook.data.punch

/**
 * 打卡记录 · punches.json 中的一条；photos 为附加照片的文件名。
 */
data class PunchRecord(
    val id: String,
    val seq: Int,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val accuracy: Float,
    val heading: Float?,
    val address: String?,
    val timestamp: Long,
    val note: String,
    val photos: List<String> = emptyList(),
)
