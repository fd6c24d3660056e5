package com.obnoria.module.bean

/**
 * The newest version, as the check-update answer carries it in ResultBean's data: its
 * versionCode and versionName, the APK's download url and the text shown in the update dialog.
 */
class VersionBean {
    var versionCode: Long = 0
    var versionName: String? = null
    var url: String? = null
    var content: String? = null
}
