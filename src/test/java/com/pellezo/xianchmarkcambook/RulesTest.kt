/*
 * Pins the exact rules under the stores and SurveyClosureEngine with small built inputs, mostly
 * boundary cases. The helpers build SurveyPoint lists directly, so the engine is checked without
 * the stores, while the punch and task tests go through App's files and restart by calling
 * app.onCreate.
 */
package com.pellezo.xianchmarkcambook

import com.pellezo.xianchmarkcambook.data.punch.PunchStore
import com.pellezo.xianchmarkcambook.data.punch.PunchStore.AppendResult
import com.pellezo.xianchmarkcambook.data.punch.PunchStore.PunchDraft
import com.pellezo.xianchmarkcambook.data.survey.MockSurveySyncRepository
import com.pellezo.xianchmarkcambook.data.survey.SurveyClosureEngine
import com.pellezo.xianchmarkcambook.data.survey.SurveyPoint
import com.pellezo.xianchmarkcambook.data.survey.SurveySyncState
import com.pellezo.xianchmarkcambook.data.survey.SurveyTaskStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Builds a point with id p<seq> and altitude 10 m; by default its timestamp equals seq.
     */
    private fun pt(seq: Int, lat: Double, lon: Double, acc: Float = 5f, t: Long = seq.toLong()) =
        SurveyPoint("p$seq", seq, lat, lon, 10.0, acc, t)
    /**
     * Builds n collinear points spaced 0.001° north (about 111 m); any accuracy missing from accs
     * defaults to 5 m.
     */
    private fun line(n: Int, vararg accs: Float) =
        (1..n).map { pt(it, 30.0 + it * 0.001, 120.0, accs.getOrElse(it - 1) { 5f }) }
    private fun eval(points: List<SurveyPoint>, target: Int = 5) = SurveyClosureEngine.evaluate(points, target, 15f)

    @Test fun gradeBounds() {
        assertEquals("A", eval(line(2), 2).grade)
        // With 4 of 5 points within 15 m and a mean of 8 m, the grade stays A; the next line has
        // the same 80% but one 9,999 m reading, and drops to B.
        assertEquals("A", eval(line(5, 5f, 5f, 5f, 5f, 20f)).grade)
        assertEquals("B", eval(line(5, 15f, 15f, 15f, 15f, 9_999f)).grade)
        // A 60% pass rate, only 4 of 5 points, or a 50% pass rate each give B; a 33% pass rate
        // with 3 of 5 points, or a single point, gives C.
        assertEquals("B", eval(line(5, 5f, 5f, 5f, 20f, 20f)).grade)
        assertEquals("B", eval(line(4)).grade)
        assertEquals("B", eval(line(2, 5f, 20f), 2).grade)
        assertEquals("C", eval(line(3, 5f, 20f, 20f)).grade)
        assertEquals("C", eval(line(1), 1).grade)
    }

    @Test fun recommendationBranchesInOrder() {
        val loop = listOf(pt(1, 30.0, 120.0), pt(2, 30.001, 120.0), pt(3, 30.001, 120.001), pt(4, 30.0, 120.0))
        val recs = listOf(
            eval(emptyList()), eval(line(1, 20f)), eval(line(3, 20f, 20f)), eval(line(3)), eval(line(5)), eval(loop, 4),
        ).map { it.recommendation }
        val starts = listOf("尚未采集", "当前仅 1", "高精度达标率偏低（33%）", "已完成 3/5", "闭合差占总里程", "导线点位")
        assertTrue(recs.toString(), recs.zip(starts).all { (r, s) -> r.startsWith(s) })
    }

    @Test fun unusableAccuraciesCountAgainstPassRateAndInputIsSorted() {
        // NaN, infinity and 10,000 m do not count as passes and are left out of the mean: (5 + 7)
        // / 2 = 6, and the pass rate is 2/5 = 0.4.
        val r = eval(line(5, Float.NaN, Float.POSITIVE_INFINITY, 10_000f, 5f, 7f))
        assertEquals(2 to 0.4f, r.passCount to r.passRate)
        assertEquals(6f, r.avgAccuracyMeters)
        val sorted = eval(listOf(pt(3, 30.002, 120.0), pt(1, 30.0, 120.0), pt(2, 30.001, 120.0)))
        assertEquals(listOf(1 to 2, 2 to 3), sorted.segments.map { it.fromSeq to it.toSeq })
        // Points given out of order are sorted by seq. On a straight open line the gap from start
        // to end equals the path length.
        assertEquals(sorted.totalPathMeters, sorted.closureErrorMeters, 1e-3)
    }

    @Test fun seqCountsOnlyTodayAndGuardKeepsToItsWindow() {
        val now = System.currentTimeMillis()
        // This punch is 29 s before now and the 32.0 punch is 31 s before now, so the probes show
        // which side of the guard's time window each one falls on.
        val old = PunchStore.add(app, PunchDraft(30.0, 120.0, null, 5f, null, null, now - 29_000))
        // This punch is two days old, so it does not count toward today's seq, and the next add
        // still gets 2.
        PunchStore.append(app, old.copy(id = "yesterday", latitude = 31.0, timestamp = now - 86_400_000 * 2))
        assertEquals(2, PunchStore.add(app, PunchDraft(32.0, 120.0, null, 5f, null, null, now - 31_000)).seq)
        val probe = old.copy(id = "probe", timestamp = now - 60_000)
        fun guard(lat: Double, lon: Double) = PunchStore.append(app, probe.copy(latitude = lat, longitude = lon))
        // Offsets of 0.00019° on both axes (about 21 m north, 18 m east) are Duplicate; 0.0003° on
        // one axis (about 33 m north or 29 m east) is Ok, as is the exact spot of the 31 s-old
        // punch.
        assertTrue(guard(30.00019, 120.00019) is AppendResult.Duplicate)
        assertTrue(guard(30.0003, 120.0) is AppendResult.Ok)
        assertTrue(guard(30.0, 120.0003) is AppendResult.Ok)
        assertTrue(guard(32.0, 120.0) is AppendResult.Ok)
    }

    @Test fun tasksClampFallBackAndResetSyncState() {
        val a = SurveyTaskStore.createTask(app, "a", "", "", 60, 1f)
        // 60 points are capped at 50, and 1 m rises to 3 m.
        assertEquals(50 to 3f, a.targetPoints to a.targetAccuracyM)
        val b = SurveyTaskStore.createTask(app, "b", "", "", 5, 15f)
        SurveyTaskStore.toggleArchive(app, b.id)
        // Archiving the active task falls back to the other unarchived task here, not to the
        // default one.
        assertEquals(a.id, SurveyTaskStore.activeTask()?.id)
        SurveyTaskStore.deleteTask(app, b.id)
        app.onCreate()
        assertEquals(a.id, SurveyTaskStore.activeTask()?.id)

        SurveyTaskStore.attachPunch(app, a.id, "p")
        SurveyTaskStore.markSynced(app, a.id, "R", 1L)
        SurveyTaskStore.attachPunch(app, a.id, "p")
        // Re-attaching a punch that is already linked leaves SYNCED in place, and unlinking while
        // SYNCING keeps SYNCING.
        assertEquals(SurveySyncState.SYNCED, SurveyTaskStore.byId(a.id)?.syncState)
        SurveyTaskStore.markSyncing(app, a.id)
        SurveyTaskStore.detachPunch(app, a.id, "p")
        assertEquals(SurveySyncState.SYNCING, SurveyTaskStore.byId(a.id)?.syncState)

        SurveyTaskStore.deleteTask(app, a.id)
        SurveyTaskStore.toggleArchive(app, "task-default-survey")
        // With every remaining task archived there is no active task, and once all are deleted,
        // restart does not bring the default task back.
        assertNull(SurveyTaskStore.activeTask())
        SurveyTaskStore.deleteTask(app, "task-default-survey")
        app.onCreate()
        assertTrue(SurveyTaskStore.cached().isEmpty())
    }

    @Test fun receiptComesFromInjectedClock() {
        val task = SurveyTaskStore.activeTask()!!
        val report = eval(line(3))
        val ts = 1_798_027_200_000L // 2026-12-23 12:00 UTC
        // The positional arguments give zero delay and a clock returning ts, so the receipt and
        // syncedAt are fixed; B and 3 come from the report for 3 of 5 points.
        val result = runBlocking { MockSurveySyncRepository(0, { ts }).syncTask(task, report) }
        assertEquals(listOf("SRV-20261223-0B53", ts, "B", 3), listOf(result.receiptId, result.syncedAt, result.grade, result.pointCount))
    }
}
