/*
 * Holds app-wide color ints, resolved once from resources by init(application). Each property uses
 * Delegates.notNull, so reading any of them before init has run throws IllegalStateException, and
 * init must run before any view reads them. The values are stored as ints when init runs and stay
 * unchanged unless init is called again.
 */
package com.gartanix.mswhiteboardsdk.view

import android.app.Application
import androidx.core.content.ContextCompat
import com.gartanix.mswhiteboardsdk.R
import kotlin.properties.Delegates

object ColorConstants {

    var colorTypeOne: Int by Delegates.notNull()
    var colorTypeOne_black: Int by Delegates.notNull()
    var colorTypeTwo : Int by Delegates.notNull()


    var colorTypeThree : Int by Delegates.notNull()
    var colorTypeFour : Int by Delegates.notNull()
    var colorTypeFive : Int by Delegates.notNull()


    var colorTypeSix : Int by Delegates.notNull()
    var colorTypeSeven : Int by Delegates.notNull()
    var colorTypeEight : Int by Delegates.notNull()

    var colorTypeNine : Int by Delegates.notNull()

    var darkBgColor: Int by Delegates.notNull()
    var lightBgColor: Int by Delegates.notNull()
    var dotColor: Int by Delegates.notNull()

    /**
     * 在Application中初始化颜色值
     */
    fun init(application: Application) {
        // Each getColor resolves against the application's configuration at this moment, so theme
        // or night-mode variants of these colors are fixed when init runs.
        colorTypeOne=ContextCompat.getColor(application, R.color.white)
        colorTypeOne_black=ContextCompat.getColor(application, R.color.black)
        colorTypeTwo=ContextCompat.getColor(application, R.color.color939699)
        colorTypeThree=ContextCompat.getColor(application, R.color.colorE62222)
        colorTypeFour=ContextCompat.getColor(application, R.color.colorFF6A0D)
        colorTypeFive=ContextCompat.getColor(application, R.color.colorF7B500)
        colorTypeSix=ContextCompat.getColor(application, R.color.color00BF50)
        colorTypeSeven=ContextCompat.getColor(application, R.color.color44D7B6)
        colorTypeEight=ContextCompat.getColor(application, R.color.color006FFF)
        colorTypeNine=ContextCompat.getColor(application, R.color.color6236FF)
        darkBgColor = ContextCompat.getColor(application, R.color.darkBg)
        lightBgColor = ContextCompat.getColor(application, R.color.lightBg)
        dotColor = ContextCompat.getColor(application, R.color.dotColor)
    }
}
