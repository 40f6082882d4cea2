// Stand-in for ML Kit's text recognition, built on Debian's tesseract: the Chinese options pick chi_sim+eng.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val languages: String) {
  class Builder {
    fun build() = ChineseTextRecognizerOptions("chi_sim+eng")
  }
}
