/*
 * Keeps punch records in an in-memory list held in Compose state and mirrors every change to a
 * JSON file. load fills the cache from the file. add, addPhoto and append each build a new list,
 * swap it into the cache and then rewrite the whole file from it. Reads come only from the cache,
 * so load should run before any write; otherwise the file is overwritten with just the records
 * added since startup.
 */
package com.pellezo.xianchmarkcambook.data.punch

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.abs

/**
 * 打卡本地存储：JSON 文件，App 私有目录（filesDir/punches.json），原子写（tmp → rename）。
 * 读取走缓存（cached()）。
 */
object PunchStore {
    private const val FILE_NAME = "punches.json"
    private val gson = Gson()
    /**
     * Each mutation assigns a fresh list instead of editing in place, which is what makes Compose
     * readers of cached() see the change.
     */
    private val cachedState = mutableStateOf<List<PunchRecord>>(emptyList())
    private var cachedList: List<PunchRecord>
        get() = cachedState.value
        set(value) {
            cachedState.value = value
        }

    data class PunchDraft(
        val latitude: Double,
        val longitude: Double,
        val altitude: Double?,
        val accuracy: Float,
        val heading: Float?,
        val address: String?,
        val timestamp: Long = System.currentTimeMillis(),
        val note: String = "",
    )

    sealed class AppendResult {
        data class Ok(val record: PunchRecord) : AppendResult()
        data class Duplicate(val existing: PunchRecord) : AppendResult()
    }

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * Counts cached records whose timestamp falls on today's date in the system zone; with three
     * today it returns 4. It uses the current date, not the draft's timestamp.
     */
    fun nextSeq(): Int {
        val today = LocalDate.now()
        val todayCount = cachedList.count {
            Instant.ofEpochMilli(it.timestamp).atZone(ZoneId.systemDefault()).toLocalDate() == today
        }
        return todayCount + 1
    }

    fun add(context: Context, draft: PunchDraft): PunchRecord {
        val record = PunchRecord(
            UUID.randomUUID().toString(),
            nextSeq(),
            draft.latitude,
            draft.longitude,
            draft.altitude,
            draft.accuracy,
            draft.heading,
            draft.address,
            draft.timestamp,
            draft.note
        )
        val next = cachedList.toMutableList().also { it.add(record) }
        cachedList = next
        writeAtomic(context, next)
        return record
    }

    fun addPhoto(context: Context, punchId: String, fileName: String) {
        val next = cachedList.map { r ->
            if (r.id == punchId && fileName !in r.photos) {
                r.copy(photos = r.photos.toMutableList().also { it.add(fileName) })
            } else r
        }
        cachedList = next
        writeAtomic(context, next)
    }

    /** 防抖：最近 30s 内、经纬度差均 < 0.0002 的已有记录 → 视为重复 */
    fun append(context: Context, record: PunchRecord): AppendResult {
        val all = cachedList.toMutableList()
        // Reversed order checks the newest records first, so Duplicate reports the latest match.
        val dup = all.asReversed().firstOrNull { r ->
            val recentOk = (System.currentTimeMillis() - r.timestamp) in 0 until 30_000
            val close = abs(r.latitude - record.latitude) < 0.0002 &&
                    abs(r.longitude - record.longitude) < 0.0002
            recentOk && close
        }
        // A duplicate leaves both the cache and the file untouched.
        if (dup != null) return AppendResult.Duplicate(dup)
        all.add(record)
        cachedList = all
        writeAtomic(context, all)
        return AppendResult.Ok(record)
    }

    fun cached(): List<PunchRecord> = cachedList
    fun byId(id: String): PunchRecord? = cachedList.firstOrNull { it.id == id }

    fun load(context: Context) {
        val f = file(context)
        if (!f.exists()) {
            cachedList = emptyList(); return
        }
        runCatching {
            val type = object : TypeToken<List<PunchRecord>>() {}.type
            // A null parse result becomes an empty list; a read or parse error is also turned into
            // an empty list by onFailure.
            cachedList = gson.fromJson<List<PunchRecord>>(f.readText(), type) ?: emptyList()
        }.onFailure { cachedList = emptyList() }
    }

    private fun writeAtomic(context: Context, list: List<PunchRecord>) {
        // Write errors are dropped, so the cache may hold changes the file lacks.
        runCatching {
            val target = file(context)
            val tmp = File(target.parentFile, FILE_NAME + ".tmp")
            tmp.writeText(gson.toJson(list))
            // If the rename fails, the target is written directly and the temp file is removed.
            if (!tmp.renameTo(target)) {
                target.writeText(gson.toJson(list))
                tmp.delete()
            }
        }
    }
}
