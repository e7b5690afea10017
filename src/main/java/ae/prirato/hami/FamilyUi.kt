package ae.prirato.hami

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

// ════════════════════════════════════════════════════════════════════════════
// hamī family — HUD design tokens.
// Minimal mechanical HUD: monochrome chrome, one red scam accent.
// ════════════════════════════════════════════════════════════════════════════

object FamilyUi {
    // ── Colour tokens (charcoal/graphics-white/red system) ──────────────────
    val BG      = Color.rgb(12, 14, 15)        // #0c0e0f charcoal
    val PANEL   = Color.rgb(19, 22, 23)        // #131617 primary panel
    val INK3    = Color.rgb(27, 31, 33)        // #1b1f21 inset/alt
    val PAPER   = Color.rgb(243, 243, 240)     // #f3f3f0 graphics-white
    val INK     = PAPER
    val MUTED   = Color.rgb(169, 175, 179)     // #a9afb3
    val FAINT   = Color.rgb(138, 145, 149)     // #8a9195 secondary
    /**
     * An alpha of 36 out of 255 is about 14% opacity.
     */
    val RULE    = Color.argb(36, 243, 243, 240) // hairlines, 14% graphics-white
    // State colours are vocabulary, never chrome.
    val OK      = Color.rgb(53, 183, 159)      // #35b79f
    val WARN    = Color.rgb(197, 143, 44)      // #c58f2c
    val SCAM    = Color.rgb(229, 72, 77)       // #e5484d — the ONE accent
    // Chrome collapses onto the HUD palette; the names remain for call sites.
    val ACCENT  = SCAM                          // scam-state / destructive, never decoration
    val CALM    = PAPER                         // primary chrome = graphics-white action
    val TEST    = SCAM                          // test system = scam-red-solid block

    /**
     * Truncates toward zero, so at density 0.75 a 1dp value becomes 0px; callers that need a
     * visible line wrap it in maxOf(1, ...).
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    // Typeface families. Latin families are bundled (Archivo / IBM Plex); the
    // Arabic script uses the bundled Noto Kufi Arabic. Emphasis comes from
    // WEIGHT variants of the SAME family. MONO always uses IBM Plex Mono, with
    // the system monospace as fallback when the font cannot be loaded.
    enum class Face { HEAD, BODY, SEMI, MONO }
    fun font(c: Context, f: Face, arabic: Boolean = Hami.arabic(c)): Typeface {
        if (arabic && f != Face.MONO) { // Noto Kufi ships Regular + SemiBold only
            return try {
                val k = c.resources.getFont(R.font.noto_kufi_arabic)
                // Only BODY gets the Regular file. HEAD and SEMI both become weight 600, so in
                // Arabic they render identically.
                if (f == Face.BODY) k else Typeface.create(k, 600, false)
            } catch (e: Exception) { if (f == Face.MONO) Typeface.MONOSPACE else Typeface.DEFAULT }
        }
        return try {
            c.resources.getFont(
                when (f) {
                    Face.HEAD -> R.font.archivo_medium
                    Face.BODY -> R.font.plex_sans_regular
                    Face.SEMI -> R.font.plex_sans_semibold
                    Face.MONO -> R.font.plex_mono_regular
                }
            )
        } catch (e: Exception) { if (f == Face.MONO) Typeface.MONOSPACE else Typeface.DEFAULT }
    }

    fun rounded(color: Int, c: Context): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(c, 2).toFloat()
    }

    fun boxed(fill: Int, c: Context, stroke: Int = RULE): GradientDrawable = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(c, 2).toFloat()
        // Keeps the border at least 1px wide even on screens where 1dp truncates to 0.
        setStroke(maxOf(1, dp(c, 1)), stroke)
    }

    fun style(b: Button, primary: Boolean, arabic: Boolean = Hami.arabic(b.context)): Button = b.apply {
        isAllCaps = false; textSize = 17f
        typeface = font(b.context, Face.SEMI, arabic)
        // A primary button is dark text on a solid PAPER fill. A secondary one is PAPER text on a
        // transparent, hairline-bordered box.
        setTextColor(if (primary) BG else PAPER)
        background = if (primary) rounded(PAPER, b.context) else boxed(Color.TRANSPARENT, b.context)
        // Removes the default press-raise animation and shadow so buttons stay flat.
        stateListAnimator = null; elevation = 0f
        // The TextView minimum and the View minimum are separate floors, so both are set to
        // guarantee the 48dp tap target.
        minHeight = dp(b.context, 48); minimumHeight = dp(b.context, 48)
        setPadding(dp(b.context, 16), dp(b.context, 12), dp(b.context, 16), dp(b.context, 12))
    }

    fun bigButton(a: Activity, label: CharSequence, primary: Boolean = false, on: () -> Unit): Button =
        style(Button(a), primary).apply {
            text = label
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(a, 12) }
            setOnClickListener { on() }
        }

    // Link-style text action: borderless text instead of a bordered button.
    // Tap target ≥ 48dp, aligned to the reading-start edge.
    fun link(a: Activity, label: CharSequence, arabic: Boolean = Hami.arabic(a), on: () -> Unit): TextView =
        TextView(a).apply {
            text = label; textSize = 17f
            typeface = font(a, Face.SEMI, arabic)
            setTextColor(PAPER)
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(a, 48)
            isClickable = true; isFocusable = true
            // VIEW_START follows the layout direction, so text aligns right in RTL layouts.
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(a, 8) }
            setOnClickListener { on() }
        }

    // Colours every '●' in the text with the given colour.
    fun dotted(s: CharSequence, color: Int): CharSequence {
        val sp = android.text.SpannableString(s)
        // Each '●' is one UTF-16 char, so the span covers i to i + 1. Empty input yields an empty
        // result.
        s.forEachIndexed { i, ch -> if (ch == '●') sp.setSpan(ForegroundColorSpan(color), i, i + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return sp
    }

    // Hairline rule with 8dp breathing room above and below.
    fun hairline(c: Context): View = View(c).apply {
        setBackgroundColor(RULE)
        // Height is at least 1px, as in boxed.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, maxOf(1, dp(c, 1))).apply {
            topMargin = dp(c, 8); bottomMargin = dp(c, 8)
        }
    }

    // Test-system mark: black type on a scam-red block, so the red reads as a
    // test-system block rather than an alarm.
    fun testMark(a: Activity): TextView = TextView(a).apply {
        text = a.getString(R.string.family_test_mark)
        textSize = 22f
        typeface = font(a, Face.HEAD)
        setTextColor(BG)
        gravity = Gravity.CENTER
        background = rounded(TEST, a)
        setPadding(0, dp(a, 8), 0, dp(a, 8))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(a, 12) }
    }
}
