package kr.solvozo.pogo

// 레벨별 IV 후보 한 행. pct는 IV 합(최대 45)의 백분율(소수 첫째 자리).
data class Cand(val level: Double, val a: Int, val d: Int, val s: Int) {
    /**
     * Scales the IV sum to a percentage rounded to one decimal, so 15+14+13=42 gives 93.3.
     */
    val pct: Double get() = Math.round((a + d + s) / 45.0 * 1000.0) / 10.0
}
