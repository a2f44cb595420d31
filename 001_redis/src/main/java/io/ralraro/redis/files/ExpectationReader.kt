/*
 * Reads a file's text line by line, dropping line breaks so that lines are joined directly; a null
 * path or file yields an empty result.
 */
package io.ralraro.redis.files

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

@Throws(IOException::class)
fun readFile(path: String?): String {
    val file = path?.let(::File)

    return readText(file)
}

@Throws(IOException::class)
fun readText(file: File?): String {
    val reader = file?.let { BufferedReader(FileReader(it)) }
    val builder = StringBuilder()

    reader.use {
        while(true) {
            val line = reader?.readLine() ?: break

            builder.append(line)
        }
    }

    return builder.toString()
}
