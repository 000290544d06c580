/*
 * Checks and requests the runtime permissions and the battery-optimization exemption that an
 * activity needs. allPermissionsGranted is the entry point. It tests both conditions, starts the
 * matching request for each one that is missing, and returns false so the caller can check again
 * later. Runtime permissions come from a list that grows on Android Q and later; they are checked
 * with ContextCompat and requested through Dexter, which shows a toast if any is denied. The
 * exemption is requested by launching the system settings screen for this package.
 */
package com.zallemex.android.bluetooth.utils

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zallemex.android.R
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class PermissionsHelper(private val activity: Activity) {
    private val context = activity.applicationContext

    /**
     * Returns true only when both checks pass. Otherwise it starts the requests, which finish
     * asynchronously, and returns false even if the user then grants everything, so callers must
     * call again to see the new state.
     */
    fun allPermissionsGranted(): Boolean {
        if (runtimePermissionsGranted() && autostartGranted())
            return true
        if (!runtimePermissionsGranted())
            requestRuntimePermissions()
        if (!autostartGranted())
            requestAutostart()
        return false
    }

    /**
     * Returns false at the first needed permission that is not granted, and true only when every
     * listed permission is granted.
     */
    private fun runtimePermissionsGranted(): Boolean {
        for (permission in neededPermissionsList())
            if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED
            )
                return false
        return true
    }

    private fun requestRuntimePermissions() {
        Dexter.withActivity(activity)
            .withPermissions(neededPermissionsList())
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (!report.areAllPermissionsGranted()) {
                        Toast.makeText(
                            context,
                            R.string.permissions_denied_message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Lets Dexter continue to the system prompt without showing a rationale of its
                    // own.
                    token.continuePermissionRequest()
                }
            })
            .onSameThread()
            .check()
    }

    private fun autostartGranted(): Boolean {
        // isIgnoringBatteryOptimizations exists only from Android M, so on earlier versions this
        // check counts as passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isIgnoringBatteryOptimizations(context.packageName)
        }
        return true
    }

    private fun requestAutostart() {
        // If no activity handles the settings intent, the exception is only printed and the user
        // sees nothing.
        try {
            val intent = Intent()
            intent.action = ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:" + context.packageName)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun neededPermissionsList(): ArrayList<String> {
        val permissions: ArrayList<String> = arrayListOf(
            ACCESS_FINE_LOCATION,
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE
        )
        // On Android Q and later the list has five entries; on earlier versions it has three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(ACTIVITY_RECOGNITION)
            permissions.add(ACCESS_BACKGROUND_LOCATION)
        }
        return permissions
    }
}
