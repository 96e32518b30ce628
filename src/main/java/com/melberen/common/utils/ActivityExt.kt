/*
 * Tracks the app's live activities through InnerLifecycleCallbacks, which must be registered on
 * the Application for the list and counters to fill. Creation adds an activity to allActivities
 * and destruction removes it, while started/stopped counts drive the background flag. When the
 * alive count reaches zero outside a configuration change, the registered exit listeners run. The
 * first created activity also clears the delegated first-install flag and, if privacy is granted,
 * builds the OAID generator by reflection.
 */
package com.melberen.common.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.melberen.common.appFontScale
import com.melberen.common.getContextGlobal
import com.melberen.common.delegate.Preference

object ActivityExt {
    /**
     * Delegated flag, true by default, under key app.install in the preference.system store; the
     * first activity creation sets it to false.
     */
    private var appFirstInstalled: Boolean by Preference("app.install", true, "preference.system")
    private val allActivities = ArrayList<Activity>()
    private val exitAllActivityNotifies = HashSet<Runnable>()
    /**
     * 获取当前应用是否首次安装
     */
    var appFirstInstall: Boolean = appFirstInstalled
        private set

    /**
     * 获取的网络改变的实现的所有Activity
     */
    val netChangeImpl: List<Activity>
        get() {
            // Builds a new list on each read, in registration order, of the tracked activities
            // that implement INetChangeProtocol.
            val result = mutableListOf<Activity>()
            allActivities.forEach {
                if (it is INetChangeProtocol) {
                    result.add(it)
                }
            }
            return result
        }
    private var appFirstStart = true
    var activityAliveCount = 0
        private set

    /**
     * 结束所有的Activity
     */
    fun finishAllActivity() {
        // The count is left to the onActivityDestroyed calls that follow, so the last one runs
        // the exit listeners once.
        allActivities.iterator().run {
            forEach { it.finish() }
        }
        allActivities.clear()
        NetConnectService.release()
    }

    /**
     * 获取当前APP的栈顶Activity
     */
    fun getTopActivity(): Activity? {
        if (allActivities.isEmpty()) {
            return null
        }
        var act: Activity
        // Scans from the newest registration back and skips activities that are finishing or
        // destroyed, so an activity on its way out is never returned.
        for (i in allActivities.size - 1 downTo 0) {
            act = allActivities[i]
            if (!act.isFinishing && !act.isDestroyed) {
                return act
            }
        }
        return null
    }

    /**
     * 按类型退出指定Activity
     *
     * 这是一个比较粗暴的功能,因为无法区分实例对象
     */
    fun assignActivityExit(cls: Class<*>) {
        allActivities.iterator().run {
            while (hasNext()) {
                val item = next()
                // Exact class comparison: subclasses of cls do not match, and every instance of
                // cls is removed and finished.
                if (cls == item::class.java) {
                    remove()
                    item.finish()
                }
            }
        }
    }

    /**
     * 注册应用退出的监听
     */
    fun registerAppExitListener(runnable: Runnable) {
        exitAllActivityNotifies.add(runnable)
    }


    val lifecycleCallbacks = InnerLifecycleCallbacks()

    class InnerLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        @Suppress("DEPRECATION")
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Rescales font density for this activity from appFontScale; for example, density 3.0
            // and scale 1.2 give scaledDensity 3.6.
            activity.resources.displayMetrics.scaledDensity = appFontScale * activity.resources.displayMetrics.density
            activityAliveCount++
            allActivities.add(activity)
            if (eventTimestamp.isNotEmpty()) {
                eventTimestamp.clear()
            }
            if (appFirstStart) {
                appFirstStart = false
                if (appFirstInstall) {
                    appFirstInstalled = false
                }
                log("default", "当前App环境:$appEnvironment")
                if (appPrivacyHasGrant()) {
                    //获取OAID
                    try {
                        // Loaded by name so the OAID module can be absent; any failure, including
                        // a missing class, is swallowed.
                        Class.forName("com.melberen.oaid.OaIdGenerator").getConstructor(Context::class.java)
                            .newInstance(getContextGlobal())
                    } catch (ignored: Throwable) { }
                }
            }
        }

        override fun onActivityStarted(activity: Activity) {
            activityStartCount++
        }

        override fun onActivityResumed(activity: Activity) {
            appBackground = false
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // Zero means no activity is visible, so the app counts as in background until the next
            // resume.
            activityStartCount--
            if (activityStartCount == 0) {
                appBackground = true
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Removes only the first entry equal to this activity; after finishAllActivity has
            // cleared the list, nothing is found.
            allActivities.iterator().apply {
                while (hasNext()) {
                    if (next() == activity) {
                        remove()
                        break
                    }
                }
            }
            activityAliveCount--
            // A configuration change (rotation) creates the activity again, so the app goes on.
            if (activityAliveCount <= 0 && !activity.isChangingConfigurations) {
                appExit()
            }
        }

        fun appExit() {
            exitAllActivityNotifies.forEach { it.run() }
        }

        private var activityStartCount = 0
        val eventTimestamp = HashMap<Int, Long>()
    }


}
