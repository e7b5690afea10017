package ae.prirato.hami

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * The set-up checklist: one row per needed role or permission, each showing
 * plainly whether it is done.
 *
 * A permanent denial is followed to the app's settings page instead of
 * asking again.
 */
class FamilyChecklistActivity : Activity() {

    private lateinit var ui: Ui
    private lateinit var col: LinearLayout
    /**
     * Reset at the start of each render, so rows are numbered from 1 every time.
     */
    private var step = 0

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Hami.localized(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        col = ui.col()
        val scroll = ScrollView(this).apply {
            setBackgroundColor(FamilyUi.BG)
            addView(col)
        }
        setContentView(scroll)
    }

    // Re-render on every resume so a grant made in system settings shows up
    // the moment the user comes back, with no activity result to miss.
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun granted(p: String) = FamilyMode.has(this, p)

    private fun screeningHeld(): Boolean {
        // Without a RoleManager, the role counts as not held and the row stays "needed".
        val rm = getSystemService(RoleManager::class.java) ?: return false
        return rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    private fun notificationsOn(): Boolean {
        // On API 33 and up, the runtime grant and the app-level notification switch must both be
        // on. Below 33, only the switch counts.
        if (Build.VERSION.SDK_INT >= 33 &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)) return false
        val nm = getSystemService(NotificationManager::class.java) ?: return false
        return nm.areNotificationsEnabled()
    }

    private fun render() {
        // Cleared first, because render runs on every resume and would otherwise stack duplicate
        // rows.
        col.removeAllViews()
        // One running step number across every row.
        step = 0
        col.addView(ui.text(getString(R.string.protections), 24f, true))

        row(screeningHeld(), R.string.family_perm_screening) {
            val rm = getSystemService(RoleManager::class.java)
            // If the role is unavailable, the tap does nothing. The outcome of request 21 shows up
            // through the onResume re-render.
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING))
                @Suppress("DEPRECATION")
                startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 21)
        }
        row(granted(Manifest.permission.READ_PHONE_STATE), R.string.family_perm_phone_state) {
            ask(Manifest.permission.READ_PHONE_STATE)
        }
        row(granted(Manifest.permission.READ_CONTACTS), R.string.family_perm_contacts) {
            ask(Manifest.permission.READ_CONTACTS)
        }

        // Restricted-settings note (API 33+): a standing note with a button to
        // the app's details page rather than a numbered step.
        if (Build.VERSION.SDK_INT >= 33) {
            col.addView(ui.col().apply {
                background = FamilyUi.boxed(FamilyUi.PANEL, this@FamilyChecklistActivity)
                addView(ui.text(getString(R.string.family_restricted), 16f))
                addView(ui.button(getString(R.string.tab_settings)) { appDetails() })
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = FamilyUi.dp(this@FamilyChecklistActivity, 10)
                bottomMargin = FamilyUi.dp(this@FamilyChecklistActivity, 4)
            })
        }

        // Usage access is a settings screen, not a runtime permission; fall
        // back to the general screen if the package-specific one is missing.
        row(FamilyMode.usageAllowed(this), R.string.family_perm_usage) {
            try {
                startActivity(
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                        Uri.parse("package:$packageName")))
            } catch (_: Exception) {
                // If both screens fail to open, the tap does nothing and the row stays "needed".
                try { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) } catch (_: Exception) {}
            }
        }
        row(granted(Manifest.permission.RECEIVE_SMS), R.string.family_perm_sms_receive) {
            ask(Manifest.permission.RECEIVE_SMS)
        }
        row(granted(Manifest.permission.SEND_SMS), R.string.family_perm_sms_send) {
            ask(Manifest.permission.SEND_SMS)
        }

        row(notificationsOn(), R.string.family_perm_notifications) {
            if (Build.VERSION.SDK_INT >= 33 &&
                !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                ask(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Notification settings for this app, or its details page if
                // that screen cannot be opened.
                try {
                    startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
                } catch (_: Exception) {
                    appDetails()
                }
            }
        }

        row(granted(Manifest.permission.RECORD_AUDIO), R.string.family_perm_microphone) {
            ask(Manifest.permission.RECORD_AUDIO)
        }

        // Done closes the screen whatever the rows show. Nothing here blocks on an unfinished
        // step.
        col.addView(FamilyUi.bigButton(this, getString(R.string.done)) { finish() })
    }

    // One permission row, done only when the system actually says so.
    private fun row(good: Boolean, label: Int, action: () -> Unit) {
        // Pre-increment: the first row is 1. The restricted note is not a row, so numbering runs
        // straight past it.
        val n = ++step
        col.addView(ui.panel().apply {
            val head = ui.row()
            head.addView(ui.text(n.toString(), 20f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            head.addView(ui.text(FamilyUi.dotted(
                getString(if (good) R.string.family_done else R.string.family_needed),
                if (good) FamilyUi.OK else FamilyUi.WARN), 14f, bold = true, color = FamilyUi.PAPER))
            addView(head)
            addView(ui.button(getString(label)) { action() }.apply {
                // A satisfied row is disabled and dimmed, so a done step cannot be started again.
                isEnabled = !good
                if (good) alpha = 0.6f
            })
        })
    }

    /**
     * Every runtime request uses code 22. The result handler does not check the code.
     */
    private fun ask(permission: String) = requestPermissions(arrayOf(permission), 22)

    private fun appDetails() {
        // A failure to open the details page is swallowed, so the tap silently does nothing.
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)))
        } catch (_: Exception) {}
    }

    // A denial the system will no longer re-prompt for gets the app's own
    // settings page. Anything else re-renders and waits for the next tap.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        permissions.forEachIndexed { i, p ->
            if (grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(p)) appDetails()
        }
        // Always re-renders, so a grant from the dialog flips its row straight away.
        render()
    }
}
