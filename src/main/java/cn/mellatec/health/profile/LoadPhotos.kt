/*
 * Reads each chosen image on the IO dispatcher and passes the bytes that could be read to ingest,
 * keeping the order of the URIs.
 */
package cn.mellatec.health.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.Media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程读取所选图片，跳过读取失败的项
internal suspend fun loadPhotos(
        uris: List<Uri>,
        ctx: Context,
        parsing: MutableState<Boolean>,
        parseHint: MutableState<String>,
        errorMsg: MutableState<String>,
) {
    val bytes = withContext(Dispatchers.IO) {
        buildList {
            for (u in uris) {
                // A null result skips that URI, so one unreadable image does not drop the rest.
                Media.readUri(ctx, u)?.let { add(it) }
            }
        }
    }
    // If every read fails, ingest still gets an empty list.
    ingest(parsing, parseHint, errorMsg, bytes)
}
