/*
 * Refreshes Hami's lists, then its reports, in a periodic background job; each step is caught on
 * its own, so a failed list update still lets the reports refresh.
 */
package ae.prirato.hami

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread

/** Periodic background refresh of the lists and reports. */
class RefreshJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread {
            try {
                Hami.updateLists(this)
            } catch (_: Exception) {
            }
            try {
                Hami.refreshReports(this)
            } catch (_: Exception) {
            }
            jobFinished(params, false)
        }
        // Returning true keeps the job open until the worker thread calls jobFinished with false,
        // which asks for no retry.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        fun schedule(c: Context) {
            val scheduler = c.getSystemService(JobScheduler::class.java)
            // Job id 7726 repeats every 6 hours (21,600,000 ms) on any network and is not kept
            // across reboots.
            scheduler.schedule(
                JobInfo.Builder(7726, ComponentName(c, RefreshJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(6 * 60 * 60 * 1000L)
                    .setPersisted(false)
                    .build(),
            )
        }
    }
}
