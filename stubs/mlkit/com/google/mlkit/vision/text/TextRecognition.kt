// Stand-in for ML Kit's text recognition, built on Debian's tesseract (`tesseract <file> stdout -l chi_sim+eng`).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

class Text(val text: String)

object TextRecognition {
  @JvmStatic
  fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.languages)
}

class TextRecognizer internal constructor(private val languages: String) : AutoCloseable {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

  // Runs off the caller's thread; the Task completes with tesseract's text or its failure.
  fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
    val file = File.createTempFile("ocr", ".img")
    try {
      file.writeBytes(image.bytes)
      val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", languages)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
      val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
      check(process.waitFor() == 0) { "tesseract 识别失败（退出码 ${process.exitValue()}）" }
      Text(out.trim())
    } finally {
      file.delete()
    }
  }

  override fun close() = executor.shutdown()
}
