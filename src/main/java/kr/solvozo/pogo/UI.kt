/*
 * Holds a shared dark colour palette and a factory for the app's standard full-width button.
 */
package kr.solvozo.pogo

import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout

object UI {
    val BG = Color.parseColor("#0B101C")
    val CARD = Color.parseColor("#141C2B")
    val CARD2 = Color.parseColor("#1A2436")
    val INK = Color.parseColor("#EDF1FC")
    val SUB = Color.parseColor("#98A3B8")
    val ACC = Color.parseColor("#FF6B5B")
    val OK = Color.parseColor("#34C38F")
    val LINE = Color.parseColor("#263247")

    fun button(a: Context, label: String, onClick: () -> Unit): Button = Button(a).apply {
        this.text = label; isAllCaps = false; textSize = 16f
        setTextColor(Color.WHITE); setBackgroundColor(CARD2)
        val d = a.resources.displayMetrics.density
        // Sizes are in dp, converted with screen density: at density 3 the button is 156 px tall
        // with a 30 px bottom margin. The params assume a LinearLayout parent.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (52 * d).toInt()).apply { bottomMargin = (10 * d).toInt() }
        setOnClickListener { onClick() }
    }
}
