/*
 * Shows the Play in-app review prompt once usage thresholds are met. askForReview compares the
 * stored time of the last request, the event count and the running time against fixed limits.
 * issueRequest then stamps the time and launches the review flow on the activity if the request
 * for that flow succeeds.
 */
package com.telradex.common

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Calendar

class GoogleReviewManager(minAppTimeMS: Long, minEvents: Int, stats: AppStatistics, context: Context) : ManagerBase(context)
{
    val KEY_LASTREVIEWREQUEST = "ABLASTREVIEWREQUEST"
    val manager: ReviewManager = ReviewManagerFactory.create(context)
    val statsManager: AppStatistics = stats
    val minAppTime: Long = minAppTimeMS
    val minAppEvents: Int = minEvents

    fun askForReview(activity: Activity)
    {
        val pms = Calendar.getInstance().timeInMillis
        // The default of minus 30 days means a first call always passes the 30-day test, leaving
        // only the usage checks.
        val ms = preferences().getLong(KEY_LASTREVIEWREQUEST, -30L * 24L * 60L * 60L * 1000L)
        val events = statsManager.GetEventCount()
        val running_time = statsManager.GetRunningTimeMS()

        // at most one request every 30 days, and only after enough usage
        if (pms - ms > 30L * 24L * 60L * 60L * 1000L && running_time > minAppTime && events > minAppEvents) {
            issueRequest(activity)
        }
    }

    private fun issueRequest(activity: Activity)
    {
        // The time is saved before the request, so a failed or unshown flow still blocks asking
        // again for 30 days.
        editPreferences().putLong(KEY_LASTREVIEWREQUEST, Calendar.getInstance().timeInMillis).apply()

        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                manager.launchReviewFlow(activity, reviewInfo)
            }
        }
    }
}
