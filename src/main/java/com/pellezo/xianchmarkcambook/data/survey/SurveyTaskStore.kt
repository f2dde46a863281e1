/*
 * Keeps the survey task list in Compose state and mirrors it to a JSON file in the app's files
 * directory, while the active task id lives in Prefs. Call load first: it reads the file, or seeds
 * it, and picks the active id. Each list-changing method builds a new list from cachedTasks and
 * passes it to persist, which replaces the state and rewrites the file. Attaching or detaching a
 * punch moves a SYNCED task back to LOCAL, and markSyncing and markSynced move it forward again.
 */
package com.pellezo.xianchmarkcambook.data.survey

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pellezo.xianchmarkcambook.util.Prefs

import java.io.File
import java.util.UUID

object SurveyTaskStore {
    private const val FILE_NAME = "survey_tasks.json"
    private const val PREF_ACTIVE_TASK = "fg_active_survey_task_id"
    private val gson = Gson()

    /**
     * Holds an empty list until load runs, so any change made before then starts from that empty
     * list.
     */
    private var cachedTasks by mutableStateOf<List<SurveyTask>>(emptyList())
    /**
     * This id may name a task that is archived or deleted; activeTask() falls back to another task
     * instead of trusting it.
     */
    private var activeTaskId by mutableStateOf<String?>(null)

    private fun defaultSeedTask(): SurveyTask = SurveyTask(
        id = "task-default-survey",
        title = "示范区控制点复测工单",
        category = "工程测绘",
        area = "示范区 A 段",
        targetPoints = 5,
        targetAccuracyM = 15f,
        linkedPunchIds = emptyList(),
        syncState = SurveySyncState.LOCAL,
    )

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    private fun persist(context: Context, list: List<SurveyTask>) {
        // The cache is set before the write, so the in-memory list changes even when the write
        // fails silently.
        cachedTasks = list
        writeAtomicToFile(file(context), list)
    }

    /**
     * 先写入临时文件再重命名；重命名失败时直接覆盖目标文件。
     */
    fun writeAtomicToFile(
        file: File,
        list: List<SurveyTask>,
    ) {
        // Any IO or serialization exception is swallowed here, and callers get no signal that the
        // file is stale.
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(gson.toJson(list))
            if (!tmp.renameTo(file)) {
                file.writeText(gson.toJson(list))
                tmp.delete()
            }
        }
    }

    fun loadFromFile(file: File): List<SurveyTask> {
        if (!file.exists()) return emptyList()
        return runCatching {
            // Gson yields null for empty content, which becomes an empty list; malformed JSON
            // throws and also ends up as an empty list.
            gson.fromJson<List<SurveyTask>?>(file.readText(), object : TypeToken<List<SurveyTask>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * 首次无 JSON 文件时写入示范工单；[seedIfMissing]=false 时返回空列表。
     */
    fun loadOrSeedFromFile(
        file: File,
        seedIfMissing: Boolean = true,
    ): List<SurveyTask> {
        // Only a missing file is seeded; an existing empty or corrupt file loads as an empty list
        // with no seed.
        if (!file.exists()) {
            if (!seedIfMissing) return emptyList()
            val seed = listOf(defaultSeedTask())
            writeAtomicToFile(file, seed)
            return seed
        }
        return loadFromFile(file)
    }

    fun load(context: Context) {
        val loaded = loadOrSeedFromFile(file(context))
        cachedTasks = loaded
        // The Prefs default "" counts as unset; a stored id is kept even if no loaded task matches
        // it.
        activeTaskId =
            Prefs.getString(PREF_ACTIVE_TASK, "").takeIf { it.isNotBlank() }
                ?: loaded.firstOrNull { !it.archived }?.id
    }

    fun cached(): List<SurveyTask> = cachedTasks

    fun activeTask(): SurveyTask? {
        val visible = cachedTasks.filter { !it.archived }
        if (visible.isEmpty()) return null
        // With A archived, then B and C, and activeTaskId = A, visible is [B, C], so B is
        // returned.
        return visible.firstOrNull { it.id == activeTaskId } ?: visible.first()
    }

    /**
     * Returns the first linking task; attachPunch does not stop one punch being linked to several
     * tasks.
     */
    fun taskForPunch(punchId: String): SurveyTask? =
        cachedTasks.firstOrNull { punchId in it.linkedPunchIds }

    fun byId(id: String): SurveyTask? = cachedTasks.firstOrNull { it.id == id }

    fun setActiveTaskId(context: Context, taskId: String) {
        activeTaskId = taskId
        // No check is made that taskId exists, which is why activeTask() resolves it defensively.
        Prefs.putString(PREF_ACTIVE_TASK, taskId)
    }

    fun createTask(
        context: Context,
        title: String,
        category: String,
        area: String,
        targetPoints: Int,
        targetAccuracyM: Float,
    ): SurveyTask {
        val task = SurveyTask(
            id = UUID.randomUUID().toString(),
            title = title.trim().ifBlank { "外业测绘工单" },
            category = category.trim().ifBlank { "工程测绘" },
            area = area.trim().ifBlank { "现场作业区" },
            targetPoints = targetPoints.coerceIn(2, 50),
            targetAccuracyM = targetAccuracyM.coerceIn(3f, 100f),
        )
        // Prepending puts the new task first, so it also becomes the fallback that deleteTask
        // picks.
        persist(context, listOf(task) + cachedTasks)
        setActiveTaskId(context, task.id)
        return task
    }

    fun updateTask(context: Context, updated: SurveyTask) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        persist(context, cachedTasks.map { if (it.id == updated.id) updated else it })
    }

    fun deleteTask(context: Context, taskId: String) {
        val next = cachedTasks.filterNot { it.id == taskId }
        persist(context, next)
        if (activeTaskId == taskId) {
            // If no non-archived task remains, "" is stored so the next load treats the id as
            // unset.
            val fallback = next.firstOrNull { !it.archived }?.id.orEmpty()
            activeTaskId = fallback.ifBlank { null }
            Prefs.putString(PREF_ACTIVE_TASK, fallback)
        }
    }

    fun toggleArchive(context: Context, taskId: String) {
        persist(
            context,
            cachedTasks.map { task ->
                if (task.id == taskId) task.copy(archived = !task.archived) else task
            },
        )
    }

    fun attachPunch(context: Context, taskId: String, punchId: String) {
        val next = cachedTasks.map { task ->
            if (task.id != taskId || punchId in task.linkedPunchIds) {
                task
            } else {
                task.copy(
                    linkedPunchIds = task.linkedPunchIds + punchId,
                    syncState = if (task.syncState == SurveySyncState.SYNCED) SurveySyncState.LOCAL else task.syncState,
                )
            }
        }
        persist(context, next)
    }

    fun detachPunch(context: Context, taskId: String, punchId: String) {
        // The target task is copied and downgraded from SYNCED even when punchId was not linked.
        val next = cachedTasks.map { task ->
            if (task.id != taskId) {
                task
            } else {
                task.copy(
                    linkedPunchIds = task.linkedPunchIds.filterNot { it == punchId },
                    syncState = if (task.syncState == SurveySyncState.SYNCED) SurveySyncState.LOCAL else task.syncState,
                )
            }
        }
        persist(context, next)
    }

    fun attachPunchToActiveIfPresent(context: Context, punchId: String): SurveyTask? {
        val task = activeTask() ?: return null
        attachPunch(context, task.id, punchId)
        // Reads the task again from the cache so the returned copy includes the new punch.
        return cachedTasks.firstOrNull { it.id == task.id }
    }

    fun markSyncing(context: Context, taskId: String) {
        persist(
            context,
            cachedTasks.map { task ->
                if (task.id == taskId) task.copy(syncState = SurveySyncState.SYNCING) else task
            },
        )
    }

    /**
     * Stores the receipt and timestamp together with SYNCED, so a later attach or detach resets
     * only the state and keeps the receipt.
     */
    fun markSynced(
        context: Context,
        taskId: String,
        receiptId: String,
        syncedAt: Long,
    ) {
        persist(
            context,
            cachedTasks.map { task ->
                if (task.id == taskId) {
                    task.copy(
                        syncState = SurveySyncState.SYNCED,
                        syncReceiptId = receiptId,
                        syncedAt = syncedAt,
                    )
                } else {
                    task
                }
            },
        )
    }
}
