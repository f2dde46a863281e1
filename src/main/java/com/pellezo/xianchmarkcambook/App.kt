/*
 * Sets up app-wide preferences, then loads saved punches and survey tasks into memory, so every
 * store call after start sees what is on disk.
 */
package com.pellezo.xianchmarkcambook

import android.app.Application
import com.pellezo.xianchmarkcambook.data.punch.PunchStore
import com.pellezo.xianchmarkcambook.data.survey.SurveyTaskStore
import com.pellezo.xianchmarkcambook.util.Prefs

/**
 * 应用入口：先初始化 Prefs，再在任何写入之前加载两个本地存储。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        PunchStore.load(this)
        SurveyTaskStore.load(this)
    }
}
