package kr.solvozo.pogo

/** 마이 포켓몬 한 마리 */
data class MyMon(
    val nick: String,  // 닉네임
    val id: String,
    val cp: Int, val lo: Int, val hi: Int,
    val kind: Int,  // 0 보통 1 그림자 2 다이맥스 3 거다이맥스
)
