/*
 * Sends up to three medicine photos, downscaled to JPEG and encoded as base64 data URLs, to the
 * med-parse endpoint and returns the parsed reply, turning request failures and non-medicine
 * results into MedicineServiceError messages.
 */
package cn.mellatec.health.ai

import android.util.Base64

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object MedicineService {
    /** 识别一件药品（包装 + 说明书），返回结构化信息。图片内部等比缩小再传。 */
    suspend fun parse(images: List<ByteArray>): ParsedMedicine {
        // Images the downscaler returns null for are dropped; the call fails only when none
        // remain.
        val compressed = images.take(3).mapNotNull { Media.downscaledJPEG(it, 1600, 70) }
        val dataURLs = compressed.map { "data:image/jpeg;base64,${Base64.encodeToString(it, Base64.NO_WRAP)}" }
        if (dataURLs.isEmpty()) throw MedicineServiceError("图片无法读取")
        val json = try {
            val body = buildJsonObject {
                put("images", JsonArray(dataURLs.map { JsonPrimitive(it) }))
            }
            Http.post("med-parse", body, 120L)
        } catch (e: ApiError) {
            // A 404 maps to unavailable; messages starting with HTTP become a retry hint carrying
            // the status.
            if (e.status == 404) throw MedicineServiceError.unavailable
            throw MedicineServiceError(
                if (e.message?.startsWith("HTTP") == true) "识别失败（${e.status}），请稍后再试"
                else (e.message ?: "")
            )
        } catch (e: Exception) {
            throw MedicineServiceError.unavailable
        }
        return ParsedMedicine(json).also {
            if (it.isMedicine == false || it.name.isNullOrEmpty()) throw MedicineServiceError.notMedicine
        }
    }
}
