package com.GarvoZa.xunhuoapp.utils

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 对外暴露的“可读写”附件控制面板
 */
class AttachmentController(
    val attachments: SnapshotStateList<AttachmentItem>,
    val maxPics: Int,
    val onPickImages: () -> Unit,
    val onTakePhoto: () -> Unit,
    val remove: (AttachmentItem) -> Unit,
    val clear: () -> Unit,
    val urlsCsv: () -> String
)
