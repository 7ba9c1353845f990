/*
 * Toggles the camera: turns it off when on, turns it on when camera permission is already granted,
 * and otherwise requests that permission through camPerm.
 */
package com.fenraro.work

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

internal class CameraToggleAction(
    private val session: MeetingSession,
    private val ctx: Context,
    private val camPerm: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        when {
            session.cam -> session.applyCam(false)
            // Only this branch turns the camera on; after a prompt, enabling it depends on
            // camPerm's result callback.
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> session.applyCam(true)

            else -> camPerm.launch(Manifest.permission.CAMERA)
        }
    }
}
