package kr.solvozo.pogo

import android.content.Context

/**
 * 스캔 주소 처리. 파싱을 이 파일 혼자 맡는다.
 * KEY는 16~40자의 영숫자.
 */
object Link {
    /**
     * Anchors make the whole trimmed input match, so a longer alphanumeric run is rejected rather
     * than cut to 40.
     */
    private val KEY = Regex("^[A-Za-z0-9]{16,40}$")

    /** 적은 값을 KEY로. ① 키면 그대로 ② ?k=, &k= 또는 #k= 뒤 ③ 실패면 null. */
    fun parse(s: String?): String? {
        if (s == null) return null
        val t = s.trim()
        if (KEY.matches(t)) return t
        // The lookahead stops a match inside a longer run, so "k=" followed by 41 alphanumerics
        // yields null.
        return Regex("[?&#]k=([A-Za-z0-9]{16,40})(?![A-Za-z0-9])").find(t)?.groupValues?.get(1)
    }

    /** 설정("p")에 저장된 키. 없으면 빈 문자열 */
    fun get(c: Context): String =
        c.getSharedPreferences("p", Context.MODE_PRIVATE).getString("k", "").orEmpty()
    fun set(c: Context, k: String) { c.getSharedPreferences("p", Context.MODE_PRIVATE).edit().putString("k", k).apply() }
}
