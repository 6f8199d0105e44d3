/*
 * Checks for and requests the storage-related permission that matches the device's Android
 * version, and opens the app's system settings page. Requests go through an activity result
 * launcher that the caller registers, so the grant or denial arrives in the caller's callback.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

object PermissionUtils {
    // 根据Android版本获取存储权限
    private fun getWritePermission(): String {
        // From API 33 (Tiramisu) on, image read access is checked in place of the legacy write
        // permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
    }

    // 检查是否有存储权限
    fun hasWritePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            getWritePermission()
        ) == PackageManager.PERMISSION_GRANTED
    }

    // 请求存储权限
    fun requestWritePermission(activity: Activity, launcher: ActivityResultLauncher<String>) {
        val permission = getWritePermission()

        // 检查是否已经有权限，有则直接返回
        if (hasWritePermission(activity)) {
            Log.i("PermissionUtils", "已拥有写入权限")
            return
        }

        // 判断是否需要向用户说明申请权限的原因
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            // 显示权限说明
            Toast.makeText(activity, "需要写入权限才能保存文件", Toast.LENGTH_LONG).show()
            // Both branches launch the same request; the rationale case only shows a toast before
            // it.
            launcher.launch(permission)  // 启动权限请求
        } else {
            // 无需说明，直接请求权限
            launcher.launch(permission)  // 启动权限请求
        }
    }

    // 打开应用设置
    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)  // 传递应用包名
            // The new-task flag lets this start from a non-Activity context, such as the
            // application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  // 在新的任务栈中启动该 Activity
        }
        context.startActivity(intent)  // 启动设置页面
    }
}
