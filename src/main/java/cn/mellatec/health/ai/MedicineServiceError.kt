/*
 * Error type whose message is shown to the user, with two shared preset instances.
 */
package cn.mellatec.health.ai

class MedicineServiceError(override val message: String) : Exception(message) {
    companion object {
        val unavailable = MedicineServiceError("识别服务暂时不可用，可以先手动填写药品信息。")
        val notMedicine = MedicineServiceError("照片里好像没有药盒或说明书，换个角度再拍一张试试？")
    }
}
