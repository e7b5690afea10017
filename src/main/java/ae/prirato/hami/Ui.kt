/*
 * Builds the app's screens from plain Android views, with sizes in dp and colours and faces taken
 * from FamilyUi. Small factories return ready-made views that callers nest: col and row give the
 * layouts, and text sets the base style that mono and dotRow build on. panel and verdict wrap
 * content on a boxed surface, and verdict adds a headline, reasons, advice, official contacts and
 * a report button in a fixed order. The only state is the Activity, the padding and an Arabic flag
 * that is read once when the Ui is created.
 */
package ae.prirato.hami

import ae.prirato.hami.core.Verdict
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.FILL_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Small UI toolkit built from plain framework views, with RTL-aware text
 *  and the FamilyUi palette and faces. */
class Ui(val a: Activity) {
  /**
   * Holds 16 dp in pixels, computed once. Quarter and half of it give the 4 dp and 8 dp vertical
   * padding used by text and label.
   */
  private val pad = dp(16)
  /**
   * Stored in a val, so the font choice stays fixed for this Ui's lifetime. A new Ui is needed to
   * follow a changed locale.
   */
  private val arabic = Hami.arabic(a)

  fun dp(v: Int) = FamilyUi.dp(a, v)

  fun col(): LinearLayout = LinearLayout(a).apply {
    orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
  }

  fun row(): LinearLayout = LinearLayout(a).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
  }

  /** Base text style. The requested size picks the display size and face;
   *  bold uses the semi face for body sizes. */
  fun text(s: CharSequence, size: Float = 15f, bold: Boolean = false,
           color: Int? = null): TextView = TextView(a).apply {
    text = s
    // The requested size only picks a bucket and is never used directly. For example, 22f gives
    // 22sp in the HEAD face, 15f bold gives 17sp SEMI, and 12f gives 14sp BODY.
    val (sp, face) = when {
      size >= 24f -> 30f to FamilyUi.Face.HEAD
      size >= 20f -> 22f to FamilyUi.Face.HEAD
      size >= 14f -> 17f to (if (bold) FamilyUi.Face.SEMI else FamilyUi.Face.BODY)
      else -> 14f to (if (bold) FamilyUi.Face.SEMI else FamilyUi.Face.BODY)
    }
    textSize = sp
    this.typeface = FamilyUi.font(a, face, arabic)
    // The default colour tests the requested size, not the displayed one. So 12f shows at 14sp but
    // is still MUTED, while 14f shows at 17sp in PAPER.
    setTextColor(color ?: if (size < 14f) FamilyUi.MUTED else FamilyUi.PAPER)
    setLineSpacing(0f, 1.2f)
    setPadding(0, pad / 4, 0, pad / 4)
    textDirection = View.TEXT_DIRECTION_LOCALE
  }

  /** Section label — bar prefix, muted semi-bold text. */
  fun label(s: CharSequence) = TextView(a).apply {
    text = "| $s"; textSize = 14f; typeface = FamilyUi.font(a, FamilyUi.Face.SEMI, arabic)
    setTextColor(FamilyUi.MUTED); setPadding(0, pad / 2, 0, pad / 4)
    textDirection = View.TEXT_DIRECTION_LOCALE
  }

  /** Monospace accent for Latin/digit content, always left-to-right. */
  fun mono(s: CharSequence) = text(s, 14f).apply {
    // text(s, 14f) has already set 17sp. Only the face is swapped here, so mono text keeps that
    // size.
    typeface = FamilyUi.font(a, FamilyUi.Face.MONO)
    // Forcing left-to-right stops digits and Latin runs from being reordered inside a
    // right-to-left layout.
    textDirection = View.TEXT_DIRECTION_LTR
  }

  /** Plain button. */
  fun button(s: CharSequence, on: () -> Unit): Button =
    FamilyUi.style(Button(a), false, arabic).apply {
      text = s; setOnClickListener { on() }
      layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT).apply {
        topMargin = dp(8)
      }
    }

  /** Primary action button. */
  fun primary(s: CharSequence, on: () -> Unit): Button =
    FamilyUi.style(Button(a), true, arabic).apply {
      text = s; setOnClickListener { on() }
      layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT).apply {
        topMargin = dp(8)
      }
    }

  /** Text link for secondary actions. */
  fun link(s: CharSequence, on: () -> Unit) =
    FamilyUi.link(a, s, arabic, on)

  /** 1 dp horizontal rule. */
  fun hairline(): View = FamilyUi.hairline(a)

  /** Vertical whitespace. */
  fun gap(v: Int = 12): View = View(a).apply {
    layoutParams = LinearLayout.LayoutParams(FILL_PARENT, dp(v))
  }

  /** Padded column on the panel surface. */
  fun panel(): LinearLayout = col().apply {
    background = FamilyUi.boxed(FamilyUi.PANEL, a)
    layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT).apply {
      topMargin = dp(12)
      bottomMargin = dp(4)
    }
  }

  /** Compact row: title + coloured status word. */
  fun dotRow(title: CharSequence, word: CharSequence, color: Int): View = row().apply {
    minimumHeight = dp(48)
    // Zero width with weight 1 gives the title all space the status word leaves. Past two lines
    // the title is cut with an ellipsis.
    addView(text(title, 15f).apply { maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END },
      LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    addView(text(FamilyUi.dotted(word, color), 14f, true, FamilyUi.PAPER).apply {
      // Start-relative padding keeps the gap between title and word, on whichever side the word
      // sits in right-to-left text.
      setPaddingRelative(dp(12), 0, 0, 0)
    })
  }

  /** Input field on the ink3 surface. */
  fun input(hint: CharSequence, lines: Int = 1): EditText = EditText(a).apply {
    // First-strong direction follows the first typed letter. Labels instead follow the locale, so
    // mixed input lays out naturally.
    this.hint = hint; minLines = lines; textDirection = View.TEXT_DIRECTION_FIRST_STRONG
    textSize = 17f
    typeface = FamilyUi.font(a, FamilyUi.Face.BODY, arabic)
    setTextColor(FamilyUi.PAPER); setHintTextColor(FamilyUi.FAINT)
    background = FamilyUi.boxed(FamilyUi.INK3, a)
    minHeight = dp(48); setPadding(dp(12), dp(10), dp(12), dp(10))
    layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT).apply {
      topMargin = dp(8)
    }
  }

  // ---- Verdict card ---------------------------------------------------

  /** Family-level label and colour for a verdict kind. */
  fun level(k: Verdict.Kind): Pair<String, Int> = when (k) {
    // OFFICIAL and NO_SIGNS share the safe label and OK colour. HIDDEN_LINK gets the low label but
    // still the warning colour.
    Verdict.Kind.SCAM        -> a.getString(R.string.family_level_high) to FamilyUi.SCAM
    Verdict.Kind.SUSPICIOUS  -> a.getString(R.string.family_level_susp) to FamilyUi.WARN
    Verdict.Kind.HIDDEN_LINK -> a.getString(R.string.family_level_low)  to FamilyUi.WARN
    Verdict.Kind.OFFICIAL    -> a.getString(R.string.family_level_safe) to FamilyUi.OK
    Verdict.Kind.NO_SIGNS    -> a.getString(R.string.family_level_safe) to FamilyUi.OK
  }

  /** Verdict block — panel with a coloured headline, reasons, advice and
   *  official contacts. */
  fun verdict(v: Verdict, arabic: Boolean, onReport: (() -> Unit)?): View {
    val box = col()
    val (word, color) = when (v.kind) {
      Verdict.Kind.SCAM ->
        a.getString(R.string.verdict_scam) to FamilyUi.SCAM
      Verdict.Kind.SUSPICIOUS ->
        a.getString(R.string.verdict_suspicious) to FamilyUi.WARN
      Verdict.Kind.HIDDEN_LINK ->
        a.getString(R.string.verdict_hidden_link) to FamilyUi.WARN
      Verdict.Kind.OFFICIAL ->
        a.getString(R.string.verdict_official) to FamilyUi.OK
      // Unlike level, NO_SIGNS uses MUTED here, so a plain absence of signs is not shown like an
      // official match.
      Verdict.Kind.NO_SIGNS ->
        a.getString(R.string.verdict_no_signs) to FamilyUi.MUTED
    }
    box.background = FamilyUi.boxed(FamilyUi.PANEL, a)
    box.layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT).apply {
      topMargin = dp(12)
    }
    // 22f falls in the 22sp HEAD bucket, so the bold flag has no effect on the face.
    box.addView(text(FamilyUi.dotted("● $word", color), 22f, true, FamilyUi.PAPER))
      // The arabic parameter picks the reasons language, while fonts still follow the flag
      // captured at construction.
      val reasons = if (arabic) v.reasonsAr else v.reasonsEn
      for (r in reasons) box.addView(text("• $r"))
      // The kinds exclude each other, so at most one advice line is added. OFFICIAL and NO_SIGNS
      // get none.
      if (v.kind == Verdict.Kind.SCAM)
        box.addView(text(a.getString(R.string.advice_scam), 15f, true))
      if (v.kind == Verdict.Kind.SUSPICIOUS)
        box.addView(text(a.getString(R.string.advice_suspicious)))
      if (v.kind == Verdict.Kind.HIDDEN_LINK)
        box.addView(text(a.getString(R.string.advice_hidden_link)))
      // Show the official number + site only on scam or suspicious verdicts
      v.official?.let { o ->
        if (v.kind == Verdict.Kind.SCAM || v.kind == Verdict.Kind.SUSPICIOUS) {
          box.addView(hairline())
          // The localized name falls back to the entity when that language's name is null.
          box.addView(text(if (arabic) o.nameAr ?: o.entity else o.nameEn ?: o.entity, 17f, true))
          // Only the first phone and the first host are offered. An empty list adds no control.
          o.phones.firstOrNull()?.let { ph ->
            box.addView(button(a.getString(R.string.call_official) + " $ph") {
              a.startActivity(android.content.Intent(
                android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:$ph")))
            })
          }
          o.hosts.firstOrNull()?.let { h ->
            box.addView(link(a.getString(R.string.open_official) + " $h" + if (arabic) " ←" else " →") {
              a.startActivity(android.content.Intent(
                android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://$h")))
            })
          }
        }
      }
      // A null callback hides the report button. OFFICIAL verdicts never show it.
      if (onReport != null && v.kind != Verdict.Kind.OFFICIAL) {
        // The replacement layout params lift the top margin from button's 8 dp to 12 dp.
        box.addView(button(a.getString(R.string.report_this)) { onReport() }
          .apply { layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) } })
      }
      return box
  }
}
