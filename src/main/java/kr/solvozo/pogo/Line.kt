package kr.solvozo.pogo

/** 한 줄 = 글자 + 화면 세로 위치 */
data class Line(val text: String, val y: Double)
