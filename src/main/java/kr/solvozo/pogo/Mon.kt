package kr.solvozo.pogo

/** 한 마리의 기준표. a·d·s = 공격·방어·체력 기준값 */
data class Mon(
    val ko: String, val en: String, val dex: Int,
    val a: Int, val d: Int, val s: Int,
    val types: List<String>, val id: String = "",
)
