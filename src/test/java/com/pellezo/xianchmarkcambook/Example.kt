/*
 * Runs one whole survey under Robolectric: it creates a task, records three linked punches,
 * evaluates them, and marks the task synced through MockSurveySyncRepository.
 */
package com.pellezo.xianchmarkcambook

import com.pellezo.xianchmarkcambook.data.punch.PunchStore
import com.pellezo.xianchmarkcambook.data.punch.PunchStore.PunchDraft
import com.pellezo.xianchmarkcambook.data.survey.MockSurveySyncRepository
import com.pellezo.xianchmarkcambook.data.survey.SurveyClosureEngine
import com.pellezo.xianchmarkcambook.data.survey.SurveyTaskStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start: Robolectric starts the app, then a caller surveys one small traverse. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Sets a target of 3 points and 15 m accuracy; the two blank strings fall back to the
        // default category and area.
        val task = SurveyTaskStore.createTask(app, "Example traverse", "", "", 3, 15f)
        val now = System.currentTimeMillis()
        // The points run about 111 m north, then about 96 m east, with accuracies of 4, 5 and 6 m
        // and timestamps one minute apart.
        listOf(Triple(30.0, 120.0, 12.0), Triple(30.001, 120.0, 13.5), Triple(30.001, 120.001, 11.0))
            .forEachIndexed { i, (lat, lon, alt) ->
                val punch = PunchStore.add(app, PunchDraft(lat, lon, alt, 4f + i, null, null, now + i * 60_000))
                SurveyTaskStore.attachPunch(app, task.id, punch.id)
            }
        // mapNotNull drops any linked id that has no stored punch.
        val punches = SurveyTaskStore.byId(task.id)!!.linkedPunchIds.mapNotNull { PunchStore.byId(it) }
        val report = SurveyClosureEngine.evaluatePunches(punches, task.targetPoints, task.targetAccuracyM)
        // The state goes to SYNCING before the sync call and to SYNCED with the returned receipt
        // after it; the repository runs with its default delay.
        SurveyTaskStore.markSyncing(app, task.id)
        val result = runBlocking { MockSurveySyncRepository().syncTask(task, report) }
        SurveyTaskStore.markSynced(app, task.id, result.receiptId, result.syncedAt)
        println(report)
        println(result)
        println(SurveyTaskStore.byId(task.id))
    }
}
