/*
 * Marks how far a survey task has got in syncing; SurveyTask starts at LOCAL by default.
 */
package com.pellezo.xianchmarkcambook.data.survey

enum class SurveySyncState {
    LOCAL,        // 仅本地
    SYNCING,      // 同步中
    SYNCED        // 已同步
}
