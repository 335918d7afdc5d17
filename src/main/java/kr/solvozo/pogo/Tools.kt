/*
 * Parses species, level-multiplier and dust tables from one JSON document, then works backwards
 * from an observed CP, with optional HP and dust cost, to every level and IV triple that
 * reproduces it. solve combines cpOf, hpOf and dustAt, and findByName looks a Mon up by its
 * normalized ko name, tolerating one wrong character.
 */
package kr.solvozo.pogo

import org.json.JSONObject
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

class Tools(val mons: List<Mon>, val levels: List<Pair<Double, Double>>, val dust: List<Int>) {
    /**
     * Keyed by normalized name; where two mons share a key, findByName returns the first in list
     * order.
     */
    private val byKo = mons.groupBy { norm(it.ko) }

    companion object {
        /**
         * Strips whitespace, middle dots and periods so that spacing and punctuation differences
         * still match.
         */
        fun norm(s: String) = s.replace(Regex("[\\s·.]"), "")

        fun parse(json: String): Tools {
            val o = JSONObject(json)
            val ma = o.getJSONArray("mons")
            val mons = (0 until ma.length()).map { i ->
                val a = ma.getJSONArray(i)
                val types = a.getJSONArray(6)
                Mon(
                    a.getString(0), a.getString(1),
                    a.getInt(2), a.getInt(3), a.getInt(4), a.getInt(5),
                    (0 until types.length()).map(types::getString),
                    a.optString(7, ""),
                )
            }
            val la = o.getJSONArray("levels")
            val levels = (0 until la.length()).map { i ->
                val a = la.getJSONArray(i); a.getDouble(0) to a.getDouble(1)
            }
            val da = o.getJSONArray("dust")
            val dust = (0 until da.length()).map(da::getInt)
            return Tools(mons, levels, dust)
        }
    }

    fun cpOf(m: Mon, a: Int, d: Int, s: Int, cpm: Double): Int =
        max(10, floor((m.a + a) * sqrt((m.d + d).toDouble()) * sqrt((m.s + s).toDouble()) * cpm * cpm / 10.0).toInt())

    fun hpOf(m: Mon, s: Int, cpm: Double): Int = max(10, floor((m.s + s) * cpm).toInt())

    /**
     * Level 20.5 reads index 19, while levels below 1, or at 50 and above, give null.
     */
    fun dustAt(level: Double): Int? = if (level < 50) dust.getOrNull(floor(level).toInt() - 1) else null

    /**
     * A zero hp or dust means that check is skipped, and minIv raises the lower bound of all three
     * IVs.
     */
    fun solve(m: Mon, cp: Int, hp: Int = 0, dust: Int = 0, minIv: Int = 0, onlyLevels: Set<Double>? = null): List<Cand> {
        val out = ArrayList<Cand>()
        for ((lv, cpm) in levels) {
            if (onlyLevels != null && lv !in onlyLevels) continue
            if (dust != 0) { val dv = dustAt(lv); if (dv == null || dv != dust) continue }
            for (s in minIv..15) {
                // HP is checked per s before the a/d loops, so a mismatched HP skips 256 CP
                // evaluations.
                if (hp != 0 && hpOf(m, s, cpm) != hp) continue
                for (a in minIv..15) for (d in minIv..15) {
                    if (cpOf(m, a, d, s, cpm) != cp) continue
                    out.add(Cand(lv, a, d, s))
                }
            }
        }
        out.sortWith(compareByDescending<Cand> { it.pct }.thenBy { it.level })
        return out
    }

    fun findByName(name: String): Mon? {
        val k = norm(name)
        // Exact matches need at least two characters, and fuzzy matches need at least three.
        if (k.length < 2) return null
        byKo[k]?.let { return it.first() }
        if (k.length < 3) return null
        for (m in mons) {
            val c = norm(m.ko)
            if (c.length == k.length && diff1(c, k)) return m
        }
        return null
    }

    private fun diff1(x: String, y: String): Boolean {
        var n = 0
        // Assumes y is at least as long as x; the caller only passes strings of equal length.
        for (i in x.indices) if (x[i] != y[i] && ++n > 1) return false
        return true
    }
}
