package kr.solvozo.pogo

/**
 * 프레임마다 인식된 CP/HP를 받아 저장 이벤트로 바꾸는 순수 상태 기계.
 * 같은 "cp/hp" 키(HP가 없으면 "cp/?")가 두 번 연속 보여야 확정하고, 이미 저장된 키는
 * [known]으로 찾는다. "cp/?"로 저장된 키에 HP가 붙어 들어오면 [Upgrade]로 대체한다.
 * CP가 없는 프레임이 직전 키의 시간창([MORE_MS]) 안에서 이어지면 [More]로 텍스트를 덧붙인다.
 */
class Collector(private val known: (String) -> String?) {
    // Wait: 확정 대기(아무것도 안 함). None: 이 프레임은 무관.
    sealed interface Ev
    data class Upgrade(val old: String, val key: String) : Ev // HP가 붙은 키가 "cp/?" 키를 대체
    data class New(val key: String) : Ev // 신규 키
    data class Same(val key: String) : Ev // 이미 저장된 키
    data class More(val key: String) : Ev // 직전 키에 텍스트 덧붙임
    object Wait : Ev
    object None : Ev

    var last: String? = null; private set // 직전 키(More의 대상)
    private var lastAt = 0L // 마지막 확정/More 시각
    private var moreN = 0 // CP 없는 연속 프레임 수(2회째부터 More)
    private var pend: String? = null // 확정 대기 중인 키 — 다음 프레임에도 같으면 확정

    fun feed(cp: Int?, hp: Int?, lines: Int, now: Long): Ev {
        if (cp == null) {
            pend = null
            // CP 없는 프레임: 직전 키의 시간창 안에서 3줄 이상이 두 번 연속 보이면 More
            val anchor = last
            // Resetting moreN here means a More needs two qualifying CP-less frames in a row, each
            // within MORE_MS of the last confirm or More.
            if (anchor == null || now - lastAt > MORE_MS || lines < 3) { moreN = 0; return None }
            if (++moreN < 2) return Wait
            // Moving lastAt forward on each More keeps the window open while text keeps arriving.
            lastAt = now
            return More(anchor)
        }
        moreN = 0
        val hps = hp?.toString() ?: "?"
        val key = "$cp/$hps"
        // A new key only becomes pending, so one misread frame never produces an event; the same
        // key must arrive on two frames in a row.
        if (key != pend) { pend = key; return Wait } // 첫 관측 — 다음 프레임에서 같으면 확정
        lastAt = now
        // The lookup uses slot matching, so a "cp/?" entry can come back for a key that has an HP
        // value, which is the case Upgrade handles.
        known(key)?.let { k ->
            if (k != key && k.endsWith("/?") && hp != null) {
                last = key; return Upgrade(k, key)
            }
            last = k; return Same(k)
        }
        last = key
        return New(key)
    }

    // 대기 키, 직전 키, More 카운트 초기화
    fun reset() { pend = null; last = null; moreN = 0 }

    companion object {
        const val MORE_MS = 30_000L // 직전 키에 More를 덧붙일 수 있는 시간창
        // 같은 슬롯 판정: CP가 같고 HP가 같거나 한쪽 HP가 "?"
        fun match(a: String, b: String): Boolean {
            val ap = a.split("/"); val bp = b.split("/")
            // A key with no "/" has no HP part, so getOrNull gives null, and it only matches
            // another key with no HP or with "?".
            return ap[0] == bp[0] && (ap.getOrNull(1) == bp.getOrNull(1)
                || ap.getOrNull(1) == "?" || bp.getOrNull(1) == "?")
        }
    }
}
