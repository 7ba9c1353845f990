package com.fenraro.work

/** APK 解析结果：版本号 + 图标。 */
class ApkInfo(val versionName: String, val icon: ByteArray?)
