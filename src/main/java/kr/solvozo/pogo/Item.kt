package kr.solvozo.pogo

// 수집된 항목 하나.
data class Item(
    val key: String,           // "CP/HP"
    val parts: List<String>,   // [0]=첫 텍스트, [1..]=덧붙인 텍스트
    val at: Long,              // 시각(ms)
    val label: String,         // 표시 라벨
    val kind: Int = -1,        // 종류(-1 미처리)
    val mon: MyMon? = null,    // 연결된 포켓몬(없으면 null)
    val err: String = "",     // 오류 사유(없으면 빈 문자열)
) {
    /**
     * Joins the parts with a "----" separator line, so a single part is shown as it stands.
     */
    val text: String get() = parts.joinToString("\n----\n")
}
