package kr.solvozo.pogo

/** OCR된 줄들 → 포켓몬 판독. */
class ScreenParser(private val tools: Tools) {

    // 숫자로 보이기 쉬운 기호 → 숫자
    private val digitFix = mapOf(
        'O' to '0', 'o' to '0', 'D' to '0', 'Q' to '0',
        'I' to '1', 'l' to '1', '|' to '1', 'i' to '1',
        'S' to '5', 's' to '5',
        'B' to '8',
        'Z' to '2', 'z' to '2',
        'G' to '6',
    )

    /**
     * Includes every digitFix key plus comma, so a match can hold misread digits; '.' is not in
     * the class and ends a match.
     */
    private val num = "[0-9OoDQIl|iSsBZzG,]"

    /** OCR 숫자 보정해 정수로. 잘못된 글자를 고치고, 콤마/마침표 제거. 숫자 아닌 글자가 남으면 null. */
    fun fixNum(s: String): Int? {
        // Separators go before mapping, so "1,234" becomes 1234; any letter not in digitFix makes
        // the result null.
        val t = s.replace(",", "").replace(".", "")
        val out = t.map { digitFix[it] ?: it }.joinToString("")
        if (out.isEmpty() || !out.all { it.isDigit() }) return null
        // Ten or more digits overflow Int and come back null instead of throwing.
        return out.toIntOrNull()
    }

    /** 스크린샷 한 장 판독 → Reading */
    fun parse(lines: List<Line>): Reading {
        val cp = readCp(lines)

        val hpIdx = lines.indexOfFirst { hpOf(it.text) != null }
        val hp = if (hpIdx >= 0) hpOf(lines[hpIdx].text) else null

        // 먼지: 화면 하단(y > 0.55) 줄에서 숫자만 뽑음.
        val dustCand = lines.filter { it.y > 0.55 }
            .flatMap { l ->
                Regex("${num}{3,6}").findAll(l.text).map { it.value }.toList()
            }
            .mapNotNull { fixNum(it) }
            .filter { it >= 200 }
        // Takes the first candidate that is a known dust cost, top line first, so other numbers of
        // 200 or more in the lower part are skipped.
        val dust = dustCand.firstOrNull { tools.dust.contains(it) }

        // 이름: 사탕/능력치/버튼 문구 제외
        var species: Mon? = null
        var nameSrc: String? = null

        // 1순위: 화면 중앙 영역만 이름 후보로
        val nameCands = lines.filter { it.y in 0.2..0.65 && isNameLike(it.text) }
        // Lines are tried in screen order, so the first recognised name wins.
        for (l in nameCands) {
            val m = tools.findByName(l.text)
            if (m != null) { species = m; nameSrc = "이름" }
            if (species != null) break
        }

        // 2순위: "이상해씨 사탕" — 사탕 단어 앞 이름으로 종 판정
        if (species == null) {
            for (l in lines) {
                // The lazy group keeps only the words just before "사탕", dropping an optional "의".
                val m = Regex("([가-힣A-Za-z0-9()·\\s]{2,20}?)\\s*(의)?\\s*사탕").find(l.text)
                if (m != null) {
                    val cand = m.groupValues[1].trim()
                    val found = tools.findByName(cand)
                    if (found != null) { species = found; nameSrc = "사탕" }
                }
                if (species != null) break
            }
        }

        // 이름 줄: HP 줄 있으면 그 위 마지막 후보, 없으면 첫 후보
        val above = nameCands.lastOrNull { hpIdx < 0 || lines.indexOf(it) < hpIdx }
        val name = (above ?: nameCands.firstOrNull())?.text

        return Reading(species, nameSrc, name, cp, hp, dust)
    }

    // MARK: helpers

    private fun isNameLike(t: String): Boolean {
        val kor = t.count { it.code in 0xAC00..0xD7A3 }
        if (kor < 2) return false
        if (t.length > 14) return false
        val bad = listOf("CP", "HP", "사탕", "모래", "강화", "진화", "무게", "키")
        if (bad.any { t.contains(it) }) return false
        return true
    }

    private fun readCp(lines: List<Line>): Int? {
        // 화면 상단(y < 0.4) 줄만
        val top = lines.filter { it.y < 0.4 }
        for ((i, l) in top.withIndex()) {
            // Spaces are removed so "CP 1234" and "C P1234" match the same pattern.
            val t = l.text.replace(" ", "")
            Regex("[Cc][Pp](${num}{2,5})").find(t)?.let { m ->
                val p = fixNum(m.groupValues[1])
                if (p != null && p in 10..9999) return p
            }
            // Handles "CP" on its own line with the value on the next top line.
            if (Regex("^[Cc][Pp]$").matches(t) && i + 1 < top.size) {
                val nxt = top[i + 1].text.replace(" ", "")
                val p = fixNum(nxt)
                if (p != null && p in 10..9999) return p
            }
        }
        return null
    }

    /** "097/097HP" 같은 HP줄에서 최대치(뒤 숫자) */
    fun hpOf(text: String): Int? {
        val t = text.replace(" ", "")
        // The maximum is the second number in "cur/max HP", e.g. "097/097HP" gives 97.
        Regex("(${num}{1,4})/(${num}{1,4})(HP|hp|Hp)").find(t)?.let {
            return fixNum(it.groupValues[2])
        }
        Regex("(HP|hp|Hp|체력)(${num}{1,4})/(${num}{1,4})").find(t)?.let {
            return fixNum(it.groupValues[3])
        }
        return null
    }
}
