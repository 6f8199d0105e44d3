/*
 * Builds the two-page board that the local-file tests save, reopen and export, and writes the
 * solid-colour PNG files that its picture and background refer to. drawBoard sets the context and
 * drawer size on GlobalDataManager before any page exists. It then generates both pages through
 * one MSPageManager. Each image is written by png inside dir before its absolute path is stored on
 * the graphic or drawable.
 */
package com.gartanix.mswhiteboardsdk.localfile

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.graphic.MSGraphicLine
import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable
import java.io.File
import org.robolectric.RuntimeEnvironment

/** A two-page board: a line on page one; a picture and a picture background on page two. */
internal fun drawBoard(dir: File, width: Int = 800, height: Int = 600): MSPageManager {
    // The context and drawer size are set on a shared instance, so the last width and height
    // passed apply to every later caller.
    GlobalDataManager.getInstance().setContext(RuntimeEnvironment.getApplication())
    GlobalDataManager.getInstance().setDrawerWidth(width)
    GlobalDataManager.getInstance().setDrawerHeight(height)
    val pageManager = MSPageManager()
    pageManager.setPageSize(width, height)
    val first = pageManager.generatePage()
    first.setId("page-1")
    first.graphicManager.addGraphic(MSGraphicLine().apply {
        setId("line-1")
        setStrokeColor(Color.RED)
        setPathPoint(0, PointF(100f, 100f))
        setPathPoint(1, PointF(400f, 300f))
    })
    val second = pageManager.generatePage()
    second.setId("page-2")
    second.graphicManager.addGraphic(MSGraphicPic().apply {
        setId("pic-1")
        setUrl(png(File(dir, "picture.png"), Color.BLUE).absolutePath)
    })
    second.background = MSPagePathBitmapDrawable().apply {
        val path = png(File(dir, "background.png"), Color.GREEN).absolutePath
        // The bitmap path and the download URL get the same local path.
        setBitmapPath(path)
        setDownloadUrlString(path)
    }
    // The board ends up with page two active, and the reopen test checks that this index survives.
    pageManager.activePageIndex = 1
    return pageManager
}

internal fun png(file: File, color: Int): File {
    // Every image is 40 by 30 pixels in one colour. PNG is lossless, so the quality value of 100
    // is ignored.
    val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
