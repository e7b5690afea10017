package ae.prirato.hami

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Scheduled recheck for family mode: catches up on the current state and
 * schedules the next check while a watch is still open.
 */
class FamilyCheckJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Runs before the watch check below, so that check reads the state left by this catch-up
        // pass.
        FamilyMode.catchUp(this, false)
        // Re-arm only while a watch is still open at the moment this runs.
        if (FamilyMode.rules().watchUntil(FamilyMode.state(this), FamilyMode.now()) != null)
            FamilyMode.scheduleCheck(this)
        // False means the work finished here on the main thread, so jobFinished is never called.
        return false
    }

    // Ask to be rescheduled if the system stops the job.
    override fun onStopJob(params: JobParameters): Boolean = true
}
