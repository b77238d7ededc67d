package cn.mellatec.health.medicine

/** 照片选择器：相机是否可用，以及拍照/相册两个触发回调。 */
class PhotoPickers(val cameraAvailable: Boolean, val camera: () -> Unit, val album: (Int) -> Unit)
