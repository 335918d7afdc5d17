package kr.solvozo.pogo

/** 폰 읽기의 결과. 못 읽은 값은 null */
data class Reading(
    val mon: Mon?,        // 찾은 이름의 기준표 (없으면 null)
    val monFrom: String?, // 어떤 줄에서 찾았는지
    val nameText: String?,
    val cp: Int?, val hp: Int?, val dust: Int?,
)
