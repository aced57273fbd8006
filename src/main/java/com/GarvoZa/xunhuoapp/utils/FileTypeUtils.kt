/*
 * Classifies a URL or path by its extension into video, image, audio, document or archive, and
 * extracts that extension. Each check first goes through getCleanUrl, which drops the query and
 * fragment and lowercases the text, so case and parameters are ignored. Each classification is a
 * plain suffix test on the name, not a look at the content.
 */
package com.GarvoZa.xunhuoapp.utils

object FileTypeUtils {

    // 统一做URL清洗（去掉query/hash），再做扩展名判断
    private fun getCleanUrl(url: String): String {
        // The query is cut first, then the fragment. For example, "a.MP4#t?x" becomes "a.MP4#t",
        // then "a.MP4", and is lowercased to "a.mp4".
        val u = url.substringBefore('?').substringBefore('#')
        return u.lowercase()
    }

    fun isVideo(url: String): Boolean {
        val u = getCleanUrl(url)
        return u.endsWith(".mp4") ||
                u.endsWith(".mov") ||
                u.endsWith(".m4v") ||
                u.endsWith(".mkv") ||
                u.endsWith(".avi") ||
                u.endsWith(".webm") ||
                u.endsWith(".flv") ||
                u.endsWith(".wmv")
    }

    fun isImage(url: String): Boolean {
        val u = getCleanUrl(url)
        return u.endsWith(".jpg") ||
                u.endsWith(".jpeg") ||
                u.endsWith(".png") ||
                u.endsWith(".gif") ||
                u.endsWith(".bmp") ||
                u.endsWith(".webp") ||
                u.endsWith(".svg")
    }

    fun isAudio(url: String): Boolean {
        val u = getCleanUrl(url)
        return u.endsWith(".mp3") ||
                u.endsWith(".wav") ||
                u.endsWith(".aac") ||
                u.endsWith(".flac") ||
                u.endsWith(".ogg") ||
                u.endsWith(".m4a")
    }

    fun isDocument(url: String): Boolean {
        val u = getCleanUrl(url)
        return u.endsWith(".pdf") ||
                u.endsWith(".doc") ||
                u.endsWith(".docx") ||
                u.endsWith(".xls") ||
                u.endsWith(".xlsx") ||
                u.endsWith(".ppt") ||
                u.endsWith(".pptx") ||
                u.endsWith(".txt")
    }

    fun isArchive(url: String): Boolean {
        val u = getCleanUrl(url)
        // Both ".7zip" and ".7z" match, and "x.tar.gz" matches through ".gz".
        return u.endsWith(".zip") ||
                u.endsWith(".rar") ||
                u.endsWith(".7zip") ||
                u.endsWith(".7z") ||
                u.endsWith(".tar") ||
                u.endsWith(".gz")
    }

    /**
     * 提取扩展名（不含点），统一 lower-case
     * 例如："xxx.pDf?a=1" -> "pdf"
     */
    fun getExtension(url: String): String? {
        val u = getCleanUrl(url)
        // A name with no dot gives the empty default, which becomes null. A trailing dot also
        // gives null, and "x.tar.gz" yields only "gz".
        val ext = u.substringAfterLast('.', "")
        return ext.ifEmpty { null }
    }
}
