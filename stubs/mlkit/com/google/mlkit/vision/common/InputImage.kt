// Stand-in for ML Kit's text recognition, built on Debian's tesseract: InputImage holds the image's bytes read through the ContentResolver.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
  companion object {
    @JvmStatic
    fun fromFilePath(context: Context, uri: Uri): InputImage =
      InputImage(context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("无法读取图片 $uri"))
  }
}
