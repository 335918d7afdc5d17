package kr.solvozo.pogo

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// 수집한 항목 목록을 SharedPreferences("inbox")에 JSON으로 저장한다. 처음 읽은 뒤엔 메모리 캐시를 쓴다.
object Inbox {
    const val MAX = 500
    const val PARTS = 3
    private var cache: List<Item>? = null

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("inbox", Context.MODE_PRIVATE)

    @Synchronized
    fun load(c: Context): List<Item> = cache ?: read(c).also { cache = it }

    private fun read(c: Context): List<Item> {
        // Unparsable stored JSON falls back to an empty list instead of throwing, though a
        // malformed entry inside a valid array still throws.
        val a = runCatching { JSONArray(prefs(c).getString("list", "[]")) }.getOrElse { JSONArray() }
        return (0 until a.length()).map { a.getJSONObject(it) }.map { e ->
            val pa = e.getJSONArray("p")
            // m이 없으면 mon은 null
            val m = e.optJSONObject("m")?.let { o ->
                MyMon(o.getString("u"), o.getString("id"), o.optInt("cp"), o.optInt("lo", -1),
                    o.optInt("hi", -1), o.optInt("k"))
            }
            Item(e.getString("key"), (0 until pa.length()).map { i -> pa.getString(i) },
                e.optLong("at"), e.optString("l"), e.optInt("kind", -1), m, e.optString("e"))
        }
    }

    @Synchronized
    fun save(c: Context, list: List<Item>) {
        // The cache is replaced before the write, and apply() commits in the background, so load
        // returns the new list at once.
        cache = list
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().put("key", it.key).put("p", JSONArray(it.parts))
                .put("at", it.at).put("l", it.label).put("kind", it.kind).put("e", it.err)
                .also { j -> it.mon?.let { m -> j.put("m", JSONObject()
                    .put("u", m.nick).put("id", m.id).put("cp", m.cp)
                    .put("lo", m.lo).put("hi", m.hi).put("k", m.kind)) } })
        }
        prefs(c).edit().putString("list", a.toString()).apply()
    }

    // 목록에서 key와 같은 슬롯인 마지막 항목의 key(없으면 null)
    fun known(list: List<Item>, key: String): String? = list.lastOrNull { Collector.match(it.key, key) }?.key

    // 같은 슬롯이 있으면 교체, 없으면 새 행 추가. 목록이 MAX에 차서 추가하지 못하면 false.
    fun put(c: Context, item: Item): Boolean {
        val cur = load(c).toMutableList()
        // This replaces the last matching slot, so a full list can still accept updates to
        // existing slots.
        val i = cur.indexOfLast { Collector.match(it.key, item.key) }
        if (i >= 0) cur[i] = item
        else if (cur.size >= MAX) return false else cur += item
        save(c, cur); return true
    }

    // 같은 key 항목에 텍스트를 덧붙인다: parts[0]은 유지하고 추가 텍스트는 최근 PARTS - 1개만 남긴다.
    fun more(c: Context, key: String, text: String) {
        val cur = load(c).toMutableList()
        val i = cur.indexOfLast { it.key == key }
        if (i >= 0 && text !in cur[i].parts) {
            // Replacing the parts with 2 extras gives [p0, e1, e2] + e3 -> [p0, e2, e3]; err is
            // cleared on every append.
            cur[i] = cur[i].copy(parts = listOf(cur[i].parts[0]) + (cur[i].parts.drop(1) + text).takeLast(PARTS - 1), err = "")
            save(c, cur)
        }
    }

    // old 항목을 새 key와 텍스트로 갱신(parts[0]=새 텍스트, 추가 텍스트 유지). key가 같으면
    // 새 텍스트의 줄 수가 더 많을 때만 갱신한다. 라벨과 mon은 label()의 결과로 교체(mon이 null이면 유지).
    fun refresh(c: Context, old: String, key: String, text: String, label: () -> Pair<String, MyMon?>) {
        val cur = load(c).toMutableList()
        val i = cur.indexOfLast { it.key == old }
        if (i < 0) return
        // With the same key, fewer or equal lines leaves the item unchanged, so a shorter later
        // read never overwrites a fuller one.
        if (old == key && text.lines().size <= cur[i].parts[0].lines().size) return
        val (disp, m) = label()
        cur[i] = cur[i].copy(key = key, parts = listOf(text) + cur[i].parts.drop(1),
            label = disp, mon = m ?: cur[i].mon, err = "")
        save(c, cur)
    }

    // 주어진 키 집합의 항목 삭제
    fun remove(c: Context, keys: Set<String>) = save(c, load(c).filter { it.key !in keys })
    fun clear(c: Context) = save(c, emptyList())
}
