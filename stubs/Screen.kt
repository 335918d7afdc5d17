// Stand-in for the phone's screen capture and OCR, which need a device and an OCR package that no
// reachable registry serves. It replays frames from the text file named by the system property
// "pogo.frames": frames are separated by a blank line, each line is "Y TEXT" (Y 0..1 from the top).
// After the last frame it gives no lines.
package kr.solvozo.pogo

import java.io.File

object Screen {
    private var frames: List<List<Line>> = emptyList()
    private var next = 0

    /** 캡처 시작: 파일을 읽고 첫 프레임부터. */
    fun start() {
        val f = System.getProperty("pogo.frames")?.let(::File)
        frames = f?.takeIf { it.isFile }?.readText().orEmpty().split(Regex("\\n\\s*\\n"))
            .map { fr -> fr.lines().filter { it.isNotBlank() }.map { Line(it.substringAfter(' '), it.substringBefore(' ').toDouble()) } }
            .filter { it.isNotEmpty() }
        next = 0
    }

    /** 지금 화면의 줄들. */
    fun lines(): List<Line> = frames.getOrNull(next++) ?: emptyList()
}
