/*
 * Ties each of BaseActivity's four permission groups to its own request code, so that a result can
 * be traced back to the group that asked for it. Every check goes through withCheck, and the
 * result handler looks its code up in an Outcome that bundles that group's permissions with its
 * three follow-up methods.
 */
@file:JvmName("BaseActivityPermissionsDispatcher")

package com.obnoria.module.activity

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

// BaseActivity's permission requests: each ...WithPermissionCheck runs the @NeedsPermission method
// at once when its permissions are held, else asks for them; the answer arrives in
// onRequestPermissionsResult(requestCode, grantResults) and runs the granted, denied or
// never-ask-again method.

private const val REQUEST_CAMERA = 0
private const val REQUEST_LOCATION = 1
private const val REQUEST_CALL = 2
private const val REQUEST_FILE = 3

/**
 * When all permissions are already held, granted runs at once on the caller's thread; otherwise
 * nothing runs here, and only a later result with the same request code can run it.
 */
private fun BaseActivity.withCheck(permissions: Array<String>, requestCode: Int, granted: () -> Unit) {
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) granted()
    else ActivityCompat.requestPermissions(this, permissions, requestCode)
}

fun BaseActivity.showPermissionCAMERAWithPermissionCheck() =
    withCheck(cameraPermiss, REQUEST_CAMERA) { showPermissionCAMERA() }

fun BaseActivity.showPermissionLocationWithPermissionCheck() =
    withCheck(localPermiss, REQUEST_LOCATION) { showPermissionLocation() }

fun BaseActivity.showPermissionCallWithPermissionCheck() =
    withCheck(callPermiss, REQUEST_CALL) { showPermissionCall() }

fun BaseActivity.showPermissionFileWithPermissionCheck() =
    withCheck(filePermiss, REQUEST_FILE) { showPermissionFile() }

fun BaseActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // A code other than the four returns without calling anything, leaving results of other
    // requests alone.
    val (permissions, granted, denied, neverAsk) = when (requestCode) {
        REQUEST_CAMERA -> Outcome(cameraPermiss, ::showPermissionCAMERA, ::showCameraDeniedForPermission, ::showCameraNeverAskForPermission)
        REQUEST_LOCATION -> Outcome(localPermiss, ::showPermissionLocation, ::showLocationDeniedForPermission, ::showLocationNeverAskForPermission)
        REQUEST_CALL -> Outcome(callPermiss, ::showPermissionCall, ::showCallDeniedForPermission, ::showCallNeverAskForPermission)
        REQUEST_FILE -> Outcome(filePermiss, ::showPermissionFile, ::showFileDeniedForPermission, ::showFileNeverAskForPermission)
        else -> return
    }
    when {
        PermissionUtils.verifyPermissions(*grantResults) -> granted()
        // Any refusal lands here: if a rationale may still be shown the denied method runs,
        // otherwise neverAsk does.
        PermissionUtils.shouldShowRequestPermissionRationale(this, *permissions) -> denied()
        else -> neverAsk()
    }
}

private data class Outcome(
    val permissions: Array<String>,
    val granted: () -> Unit,
    val denied: () -> Unit,
    val neverAsk: () -> Unit
)
