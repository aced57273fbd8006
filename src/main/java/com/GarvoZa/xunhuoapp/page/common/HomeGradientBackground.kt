/*
 * Draws the bg_home drawable to fill all the space it is given. Crop scaling keeps the image's
 * aspect ratio and cuts off any overflow. The null content description lets accessibility services
 * treat it as decoration.
 */
package com.GarvoZa.xunhuoapp.page.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.GarvoZa.xunhuoapp.R

/** 主页大渐变背景：全页面身后展示同一图片 bg_home */
@Composable
fun HomeGradientBackground() {
    Image(
        painter = painterResource(R.drawable.bg_home),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
