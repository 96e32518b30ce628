/*
 * Converts between Bitmap, byte arrays, Drawables and files, and renders Views to bitmaps. Scaling
 * keeps the aspect ratio by taking the smaller of the two ratios, and centering writes a
 * translation into a Matrix the caller supplies. getCacheBitmap saves the View's drawing-cache
 * settings, forces caching on, builds the bitmap, then restores the settings.
 */
package com.melberen.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import java.io.File
import java.io.FileOutputStream
import java.io.ByteArrayOutputStream

fun Bitmap.toBytes():ByteArray{
    val bao = ByteArrayOutputStream()
    // PNG is lossless, so the quality value 100 has no effect on the output.
    this.compress(Bitmap.CompressFormat.PNG, 100, bao)
    return bao.toByteArray()
}
fun ByteArray.toBitmap():Bitmap{
    return BitmapFactory.decodeByteArray(this, 0, this.size)
}
/**
 * Drawable转换成Bitmap的扩展函数
 */
fun Drawable.toBitmap():Bitmap {
    val w = this.intrinsicWidth
    val h = this.intrinsicHeight
    // Any drawable that is not fully opaque gets an alpha channel; only opaque ones use the
    // smaller RGB_565 format.
    val config = if (this.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888
    else Bitmap.Config.RGB_565
    val bitmap = Bitmap.createBitmap(w, h, config)
    val canvas = Canvas(bitmap)
    this.setBounds(0, 0, w, h)
    this.draw(canvas)
    return bitmap
}

/**
 * 将Bitmap类转换成Drawable类
 */
fun Bitmap.toDrawable(context: Context):Drawable {
    return BitmapDrawable(context.resources, this)
}


//按比例缩放Bitmap
fun Bitmap.zoomBitmap(newWidth: Int,newHeight:Int): Bitmap {
    //得到Bitmap的宽高
    val width = this.width
    val height = this.height
    // Example: 200x100 scaled toward 100x100 gives a width ratio of 0.5 and a height ratio of 1.0;
    // the smaller, 0.5, is used, so the result is 100x50 and fits inside the target.
    var scale: Float = newWidth.toFloat() / width.toFloat()
    val widthScale = scale
    val heightScale: Float = newHeight.toFloat() / height.toFloat()
    if (widthScale > heightScale) {
        //取较小的缩放比例
        scale = heightScale
    }
   val toMatrix =  Matrix().apply {
        postScale(scale,scale)
    }
    return  Bitmap.createBitmap(this, 0, 0, width, height, toMatrix, true)
}

/**
 * 将图片居中
 */
fun Bitmap.centerIn(width: Int,height:Int, matrix: Matrix){
    // Example: a 50x80 bitmap in a 100x100 area gives offsets 25 and 10 and a translation of (25,
    // 10); if neither side is smaller, the matrix is left unchanged.
    val offsetWidth = (width - this.width)/ 2
    val offsetHeight = (height - this.height)/ 2
    if (this.width < width && this.height < height) {
        matrix.setTranslate(offsetWidth.toFloat(), offsetHeight.toFloat())
    } else if (this.width < width) {
        matrix.setTranslate(offsetWidth.toFloat(), 0F)
    } else if (this.height < height) {
        matrix.setTranslate(0F, offsetHeight.toFloat())
    }
}

fun View.getCacheBitmap():Bitmap{
    val cacheEnable = isDrawingCacheEnabled
    val willNotCache = willNotCacheDrawing()
    //设置View的Cache开启
    isDrawingCacheEnabled = true
    //设置View缓存状态
    setWillNotCacheDrawing(false)
    //获取View的Cache
    val cacheBitmap = drawingCache
    val bitmap:Bitmap = if (cacheBitmap!=null && !cacheBitmap.isRecycled){
        Bitmap.createBitmap(cacheBitmap)
    }else{
        //要创建Bitmap必须有宽高，先测量View
        this.measure(
            View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)
        )
        //按测量的宽高布局View
        this.layout(0,0,this.measuredWidth,this.measuredHeight)
        this.buildDrawingCache()
        val cacheBitmap:Bitmap? = drawingCache
        if (cacheBitmap!=null && !cacheBitmap.isRecycled){
            Bitmap.createBitmap(cacheBitmap)
        }else{
            // As a last resort the View draws itself directly; RGB_565 drops any transparency.
            val bitmap = Bitmap.createBitmap(this.measuredWidth,this.measuredHeight, Bitmap.Config.RGB_565)
            val canvas =  Canvas(bitmap)
            this.draw(canvas)
            bitmap
        }
    }
    //设置View缓存状态
    setWillNotCacheDrawing(willNotCache)
    isDrawingCacheEnabled = cacheEnable
    destroyDrawingCache()
    return bitmap
}


/**
 * Bitmap 转 文件
 */
fun Bitmap.saveImage(file:File){
    //进行文件输出流写入文件
    FileOutputStream(file).use { fos ->
        this.compress(Bitmap.CompressFormat.PNG, 100, fos)
        // use closes the stream even if compress throws.
        fos.flush()
    }
}
