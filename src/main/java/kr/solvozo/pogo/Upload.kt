/*
 * Sends inbox entries that have no error, one at a time on a background thread, and posts progress
 * to the main thread. Afterwards the main thread removes stored entries, tags failures in err,
 * saves the inbox and reports a summary.
 */
package kr.solvozo.pogo

import android.content.Context
import android.os.Handler
import android.os.Looper

object Upload {
    @Volatile var busy = false
        private set

    /** 오류 없는 대기함 항목 업로드 → 한 번에 한 작업 → 완료 건만 대기함에서 제거. */
    fun start(c: Context, progress: (String) -> Unit, done: (String, Int) -> Unit) {
        val app = c.applicationContext
        val linkKey = Link.get(app)
        if (linkKey.isEmpty()) { done(NEED_LINK, 0); return }
        val items = Inbox.load(app).filter { it.err.isEmpty() }
        if (items.isEmpty()) { done("보낼 포켓몬이 없어요", 0); return }
        // If a run is already in progress, this returns without calling done.
        if (busy) return
        busy = true
        val ui = Handler(Looper.getMainLooper())
        Thread {
            var ok = 0; var miss = 0; var net: String? = null
            val keptKeys = HashSet<String>()
            val fail = HashMap<String, String>()            // 업로드 자체 판독 실패 — 대기함에 이유 표시
            for ((i, item) in items.withIndex()) {
                ui.post { progress("보내는 중 ${i+1}/${items.size}") }
                val r = Sender.send(linkKey, item)
                when {
                    r.ok && r.kept == "ok" -> { ok++; keptKeys.add(item.key) }
                    // A network stop, or a success whose kept value is not ok, ends the loop, and
                    // the remaining items stay in the inbox unchanged.
                    r.ok || r.kept == "net" -> { net = r.msg.lines().first(); break }
                    else -> { miss++; fail[item.key] = r.msg.lines().first().ifEmpty { "못 읽음" } }
                }
            }
            ui.post {
                busy = false
                // The inbox is reloaded rather than reusing items, so entries added during the
                // upload survive, and tagged entries are filtered out of the next run.
                val keep = Inbox.load(app).filter { it.key !in keptKeys }.map {
                    val e = fail[it.key]
                    if (e != null) it.copy(err = e) else it
                }
                Inbox.save(app, keep)
                val msg = buildString {
                    append("담김 ${ok}마리")
                    if (miss > 0) append(" · 못 읽음 ${miss}마리(목록에 ⚠ 로 남김)")
                    net?.let { append("\n멈춤: $it") }
                }
                done(msg, ok)
            }
        }.start()
    }

    const val NEED_LINK = "먼저 연결해 주세요 — 사이트 「내 포켓몬」 → 「갤럭시 앱에 연결」"
}
