/*
 * Builds and creates the app's storage folders and works on file paths. getPath is a project
 * folder inside the app-specific external files dir, and each get...Dir helper appends one
 * subfolder and creates it through mkdirs on every call. Other helpers split URLs into name and
 * suffix, check existence, make an empty timestamped video file and read a media duration.
 */
package com.obnoria.module.utils

import android.media.MediaPlayer
import android.os.Environment

import com.blankj.utilcode.util.LogUtils
import com.obnoria.module.BaseApp

import java.io.File
import java.io.IOException

/**
 *  文件及目录工具
 */

object FileUtils {

    val Division = File.separator
    /**
     * Where the device's own files lie: the external storage dir or, where the app's external
     * files dir (the picker's copies) lies outside it, the folder holding both.
     */
    val root: String get() {
        val files = BaseApp.instance.getExternalFilesDir(null)
        var dir = Environment.getExternalStorageDirectory()
        // Climbs parent by parent until files lies under dir, comparing whole path parts. Reaching
        // the filesystem root breaks out, and a null files dir leaves the external storage dir.
        while (files != null && !files.startsWith(dir)) dir = dir.parentFile ?: break
        return dir.path
    }

    const val ROOTPATH = "project"

    /**
     * 创建文件保存路径
     */
    fun getPath(): String {
        val rootFile = File(BaseApp.instance.getExternalFilesDir(null)?.absolutePath + Division + ROOTPATH)
        if (rootFile.exists()) {
            return rootFile.path
        } else {
            rootFile.mkdirs()
            return rootFile.path
        }
    }

    fun getMusicDir(): String {
        return mkdirs("${getPath()}${Division}Music/")
    }

    fun getJsonCacheDir(): String {
        return mkdirs("${getPath()}${Division}dataCache/")
    }

    fun getMusicCacheDir(): String {
        return mkdirs("${getPath()}${Division}.MusicCache/")
    }

    fun getVideoCacheDir(): String {
        return mkdirs("${getPath()}${Division}VideoCache/")
    }

    fun getImageDir(): String {
        return mkdirs("${getPath()}${Division}img/")
    }

    fun getLrcDir(): String {
        return mkdirs("${getPath()}${Division}Lyric/")
    }

    fun getFileName(url: String?): String {
        // With no "/" the index is -1, so the whole string is returned; "h/a/b.mp3" gives "b.mp3".
        return if (url == null) ""
        else
            url.substring(url.lastIndexOf("/") + 1, url.length)
    }

    fun getSuffixName(url: String?): String {
        // Returns the text after the last dot, so "b.mp3" gives "mp3".
        return if (url == null) ""
        else
            url.substring(url.lastIndexOf(".") + 1, url.length)
    }

    fun getName(url: String?): String {
        // Takes the text between the last slash and the last dot, so "h/a/b.mp3" gives "b".
        return if (url == null) ""
        else
            url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."))
    }

    fun isLyricExits(name: String?): Boolean {
        if (name == null) return false
        // Calling getLrcDir creates the lyric folder if it is missing.
        return File(getLrcDir() + Division + name).exists()
    }

    fun isExits(path: String?): Boolean {
        if (path == null) return false
        return File(path).exists()
    }

    fun mkdirs(dir: String): String {
        val file = File(dir)
        if(!file.exists())
            file.mkdirs()
        return dir
    }

    /**
     * 生成临时的视频文件
     */
    fun makeTmpVideoPath(tempPath: String): String {
        // The file is named by the current millisecond. A failed create is only printed, and the
        // path is returned either way.
        val file = File(tempPath, "${System.currentTimeMillis()}.mp4")
        if (!file.exists()) {//判断文件是否已经存在，不存在则创建
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return file.absolutePath
    }

    /**
     *  获取视频播放时长
     */
    fun getPlayTime(mUri: String): Long {
        var data: Long
        //读取视频时长
        val player = MediaPlayer()
        try {
            player.setDataSource(mUri)    //设置数据
            player.prepare()              //预加载
            // prepare loads the source synchronously, and the duration is then given in
            // milliseconds.
            data = player.duration.toLong()
        } catch (e: Exception) {
            LogUtils.e("===读取视频时长错误===" + e.toString())
            // Any failure gives 0, and the finally block still releases the player before this
            // return.
            return 0
        } finally {
            player.release()
        }
        return data
    }

}
