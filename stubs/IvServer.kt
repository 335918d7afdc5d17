// Stand-in for the site's IV service that Sender.send posts to, on 127.0.0.1 (JDK's httpserver).
// POST /api/iv with {text, k, kind?}: when a CP can be read from the text, the reading is kept in
// memory under its key and the answer is {"ok":true,"kept":"ok","msg":…}; else {"ok":false,"msg":…}.
package kr.solvozo.pogo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class IvServer {
    val kept = HashMap<String, MutableList<JSONObject>>() // 키별로 담은 판독
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}/api/iv"

    init {
        http.createContext("/api/iv") { ex ->
            val out = try {
                val body = JSONObject(ex.requestBody.bufferedReader().readText())
                val k = body.getString("k")
                val cp = Regex("[Cc]\\s*[Pp]\\s*(\\d{2,5})").find(body.getString("text"))?.groupValues?.get(1)
                when {
                    cp == null -> JSONObject().put("ok", false).put("msg", "CP를 못 읽었어요")
                    else -> synchronized(kept) {
                        kept.getOrPut(k) { ArrayList() }.add(body.put("cp", cp.toInt()))
                        JSONObject().put("ok", true).put("kept", "ok").put("msg", "CP $cp 담음 (${kept[k]!!.size}마리)")
                    }
                }
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("msg", "잘못된 요청: ${e.message}")
            }
            val b = out.toString().toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
