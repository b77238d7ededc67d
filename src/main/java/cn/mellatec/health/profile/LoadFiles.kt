/*
 * Reads the chosen files on the IO dispatcher and hands their images, text and page texts to
 * ingest. An exception and a null result end the same way: parsing is cleared, an error is shown,
 * and ingest is never called.
 */
package cn.mellatec.health.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.Media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程读取所选文件；读取失败时提示换一个文件
internal suspend fun loadFiles(
        ctx: Context,
        uris: List<Uri>,
        parsing: MutableState<Boolean>,
        errorMsg: MutableState<String>,
        parseHint: MutableState<String>
) {
    // runCatching turns any exception from Media.read into null.
    val read = withContext(Dispatchers.IO) { runCatching { Media.read(ctx, uris) }.getOrNull() }
            ?: run {
                // Must be reset here because ingest, which would otherwise handle parsing, is
                // skipped.
                parsing.value = false
                errorMsg.value = "文件读取失败，请换一个文件再试"
                return
            }
    ingest(parsing, parseHint, errorMsg, read.images, read.text, read.pageTexts)
}
