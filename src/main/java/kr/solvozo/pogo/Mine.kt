package kr.solvozo.pogo

/** 마이 주소 조립. 순수 함수. */
object Mine {
    const val SITE = "https://app.example/"
    val KIND = listOf("보통", "그림자", "다이맥스", "거다이맥스")

    /** 포켓몬 하나 = 닉네임.고유ID.CP.하한.상한.종류 — 못 잰 값은 빈칸 */
    fun encode(list: List<MyMon>): String {
        // 닉네임의 "%", ".", "~"는 퍼센트 인코딩 — 나눌 때 칸이 밀리지 않게
        return list.joinToString("~") { m ->
            listOf(m.nick.replace("%", "%25").replace(".", "%2E").replace("~", "%7E"), m.id, m.cp.toString(),
                   if (m.lo < 0) "" else m.lo.toString(),
                   if (m.hi >= 0) m.hi.toString() else "",
                   m.kind.toString()).joinToString(".")
        }
    }

    /** 마이 추가 주소 — #mine/add 형식 */
    fun url(list: List<MyMon>) = SITE + "#mine/add/" + encode(list)

    /** 고유 ID — a + base36 시각 + 2자 */
    fun newId(now: Long = System.currentTimeMillis()): String =
        "a" + now.toString(36) +
            (0 until 2).map { "0123456789abcdefghijklmnopqrstuvwxyz".random() }.joinToString("")
}
