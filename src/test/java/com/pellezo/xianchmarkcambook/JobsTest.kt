/*
 * Drives PunchStore and SurveyTaskStore through real files as the app uses them. After a change,
 * restart reruns App.onCreate, so each assertion that follows checks what was saved and reloaded,
 * not just what sits in memory. The tests cover the task lifecycle, punch guarding, evaluation
 * with sync, and how task files load when they are missing or bad.
 */
package com.pellezo.xianchmarkcambook

import com.pellezo.xianchmarkcambook.data.punch.PunchStore
import com.pellezo.xianchmarkcambook.data.punch.PunchStore.AppendResult
import com.pellezo.xianchmarkcambook.data.punch.PunchStore.PunchDraft
import com.pellezo.xianchmarkcambook.data.survey.MockSurveySyncRepository
import com.pellezo.xianchmarkcambook.data.survey.SurveyClosureEngine
import com.pellezo.xianchmarkcambook.data.survey.SurveySyncState
import com.pellezo.xianchmarkcambook.data.survey.SurveyTaskStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each job through the app as Robolectric starts it from the manifest. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Reloads both stores from their files, as a new process would.
     */
    private fun restart() = app.onCreate()
    /**
     * Fills the remaining PunchDraft arguments with 5f and two nulls, so only position, altitude
     * and time vary.
     */
    private fun draft(lat: Double, lon: Double, alt: Double? = 10.0, t: Long = System.currentTimeMillis()) =
        PunchDraft(lat, lon, alt, 5f, null, null, t)

    @Test fun startSeedsDefaultTaskAndKeepsActiveIdAcrossRestart() {
        // A fresh app starts with only the seeded default task, which is active, and no punches.
        assertEquals("task-default-survey", SurveyTaskStore.activeTask()?.id)
        assertTrue(PunchStore.cached().isEmpty())
        val task = SurveyTaskStore.createTask(app, "t", "", "", 5, 10f)
        // createTask makes the new task active, as the linking test relies on, so switching back
        // proves the chosen id survives restart; the newest task is listed first.
        SurveyTaskStore.setActiveTaskId(app, "task-default-survey")
        restart()
        assertEquals("task-default-survey", SurveyTaskStore.activeTask()?.id)
        assertEquals(listOf(task.id, "task-default-survey"), SurveyTaskStore.cached().map { it.id })
        SurveyTaskStore.setActiveTaskId(app, task.id)
        restart()
        assertEquals(task, SurveyTaskStore.activeTask())
        assertEquals(task, SurveyTaskStore.byId(task.id))
    }

    @Test fun punchesAreNumberedGuardedGivenPhotosAndReloaded() {
        val a = PunchStore.add(app, draft(30.0, 120.0))
        val b = PunchStore.add(app, draft(30.01, 120.0))
        assertEquals(listOf(1, 2), listOf(a.seq, b.seq))
        // The same place and time under a new id is rejected, while moving the latitude by a whole
        // degree passes, so the guard looks at the data, not the id.
        assertTrue(PunchStore.append(app, a.copy(id = "x")) is AppendResult.Duplicate)
        assertTrue(PunchStore.append(app, a.copy(id = "y", latitude = 31.0)) is AppendResult.Ok)
        PunchStore.addPhoto(app, a.id, "p.jpg")
        // Adding the same file name twice leaves one entry, as the reload check shows.
        PunchStore.addPhoto(app, a.id, "p.jpg")
        restart()
        assertEquals(listOf(a.id, b.id, "y"), PunchStore.cached().map { it.id })
        assertEquals(listOf("p.jpg"), PunchStore.byId(a.id)?.photos)
        // Malformed JSON loads as an empty list instead of failing startup.
        File(app.filesDir, "punches.json").writeText("{oops")
        restart()
        assertTrue(PunchStore.cached().isEmpty())
    }

    @Test fun tasksAreEditedArchivedDeletedAndLinked() {
        val task = SurveyTaskStore.createTask(app, "  A  ", " ", "", 1, 500f)
        // The title is trimmed, and a blank category or area takes the default.
        assertEquals(listOf("A", "工程测绘", "现场作业区"), listOf(task.title, task.category, task.area))
        // A target of 1 point rises to 2 and an accuracy of 500 falls to 100; RulesTest shows the
        // other limits, 50 points and 3 m.
        assertEquals(2 to 100f, task.targetPoints to task.targetAccuracyM)
        SurveyTaskStore.updateTask(app, task.copy(title = "B"))
        SurveyTaskStore.markSynced(app, task.id, "R", 1L)
        // Linking a new punch to the active task also resets SYNCED to LOCAL, as checked below.
        assertEquals(task.id, SurveyTaskStore.attachPunchToActiveIfPresent(app, "p1")?.id)
        SurveyTaskStore.attachPunch(app, "task-default-survey", "p2")
        assertEquals(task.id, SurveyTaskStore.taskForPunch("p1")?.id)
        val linked = SurveyTaskStore.byId(task.id)!!
        assertEquals(listOf("B", "R"), listOf(linked.title, linked.syncReceiptId))
        // p2 went to the default task, so only p1 is linked here.
        assertEquals(SurveySyncState.LOCAL to listOf("p1"), linked.syncState to linked.linkedPunchIds)
        SurveyTaskStore.markSynced(app, task.id, "R", 1L)
        // Unlinking from a SYNCED task resets it to LOCAL as well.
        SurveyTaskStore.detachPunch(app, task.id, "p1")
        assertNull(SurveyTaskStore.taskForPunch("p1"))
        assertEquals(SurveySyncState.LOCAL, SurveyTaskStore.byId(task.id)?.syncState)

        // Archiving the active task moves the active id to the remaining unarchived task.
        SurveyTaskStore.toggleArchive(app, task.id)
        assertEquals("task-default-survey", SurveyTaskStore.activeTask()?.id)
        SurveyTaskStore.toggleArchive(app, task.id)
        SurveyTaskStore.deleteTask(app, task.id)
        restart()
        // The deletion persists, and the active id stays on the default task.
        assertNull(SurveyTaskStore.byId(task.id))
        assertEquals("task-default-survey", SurveyTaskStore.activeTask()?.id)
    }

    @Test fun linkedPunchesAreEvaluatedAndSynced() {
        val task = SurveyTaskStore.createTask(app, "T", "", "", 3, 15f)
        val now = System.currentTimeMillis()
        // The first step goes 0.001° north (about 111.195 m, bearing 0); the second goes 0.001°
        // east at latitude 30.001 (about 111.195·cos 30.001° ≈ 96.3 m, bearing 90). The third
        // point has no altitude.
        listOf(0.0 to 0.0, 0.001 to 0.0, 0.001 to 0.001).forEachIndexed { i, (dLat, dLon) ->
            val p = PunchStore.add(app, draft(30.0 + dLat, 120.0 + dLon, if (i == 2) null else 10.0 + i, now + i))
            SurveyTaskStore.attachPunchToActiveIfPresent(app, p.id)
        }
        val punches = SurveyTaskStore.activeTask()!!.linkedPunchIds.map { PunchStore.byId(it)!! }
        val report = SurveyClosureEngine.evaluatePunches(punches, task.targetPoints, task.targetAccuracyM)
        val seg = report.segments
        assertEquals(111.195, seg[0].distanceMeters, 0.01)
        assertEquals(0.0, seg[0].bearingDegrees, 1e-6)
        // Altitudes 10 and 11 give a 1 m rise, while the missing third altitude leaves the next
        // delta null.
        assertEquals(1.0, seg[0].elevationDeltaM!!, 1e-9)
        assertEquals(111.195 * Math.cos(Math.toRadians(30.001)), seg[1].distanceMeters, 0.01)
        assertEquals(90.0, seg[1].bearingDegrees, 0.01)
        assertNull(seg[1].elevationDeltaM)
        // All three points meet the target count and lie within 15 m, which gives grade A.
        assertEquals("A", report.grade)

        SurveyTaskStore.markSyncing(app, task.id)
        assertEquals(SurveySyncState.SYNCING, SurveyTaskStore.byId(task.id)?.syncState)
        val result = runBlocking { MockSurveySyncRepository(delayMs = 0).syncTask(task, report) }
        // The receipt is SRV-, then eight digits, then four uppercase hex digits.
        assertTrue(result.receiptId.matches(Regex("SRV-\\d{8}-[0-9A-F]{4}")))
        SurveyTaskStore.markSynced(app, task.id, result.receiptId, result.syncedAt)
        // After restart, the SYNCED state, the receipt and the sync time are all read back from
        // disk.
        restart()
        val synced = SurveyTaskStore.byId(task.id)!!
        assertEquals(SurveySyncState.SYNCED, synced.syncState)
        assertEquals(result.receiptId to result.syncedAt, synced.syncReceiptId to synced.syncedAt)
    }

    @Test fun taskFilesAreSeededOnlyWhenMissing() {
        val f = File(app.filesDir, "other/tasks.json")
        // With seeding off, a missing file gives an empty list and is not created.
        assertTrue(SurveyTaskStore.loadOrSeedFromFile(f, seedIfMissing = false).isEmpty())
        assertFalse(f.exists())
        // By default, a missing file yields just the seeded default task.
        assertEquals("task-default-survey", SurveyTaskStore.loadOrSeedFromFile(f).single().id)
        SurveyTaskStore.writeAtomicToFile(f, emptyList())
        // A file that exists, whether it holds an empty list or cannot be parsed, gives an empty
        // list and is not reseeded.
        assertTrue(SurveyTaskStore.loadOrSeedFromFile(f).isEmpty())
        f.writeText("not json")
        assertTrue(SurveyTaskStore.loadOrSeedFromFile(f).isEmpty())
        assertTrue(SurveyTaskStore.loadFromFile(File(app.filesDir, "none.json")).isEmpty())
    }
}
