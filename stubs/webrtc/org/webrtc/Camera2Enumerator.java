// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

// Lists the cameras CameraManager reports; its capturers only report start, stop and switch.
public class Camera2Enumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer f = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return f != null && f == CameraMetadata.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is ignored and no camera opens here; the real capturer opens the
        // device, delivers frames and reports to that handler.
        return new Capturer(deviceName);
    }

    private class Capturer implements CameraVideoCapturer {
        private String name;
        private CapturerObserver observer;
        private boolean capturing;
        Capturer(String name) { this.name = name; }

        @Override public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
                Context applicationContext, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override public synchronized void startCapture(int width, int height, int framerate) {
            capturing = true;
            observer.onCapturerStarted(true);
        }

        @Override public synchronized void stopCapture() {
            if (!capturing) return;
            capturing = false;
            observer.onCapturerStopped();
        }

        @Override public void dispose() { stopCapture(); }
        @Override public boolean isScreencast() { return false; }

        // Moves to the first device facing the other way.
        @Override public synchronized void switchCamera(CameraSwitchHandler handler) {
            // The real capturer takes the next name in the device list, whatever it faces, and
            // fails with fewer than two devices.
            boolean front = isFrontFacing(name);
            for (String n : getDeviceNames()) {
                if (isFrontFacing(n) != front) {
                    name = n;
                    if (handler != null) handler.onCameraSwitchDone(!front);
                    return;
                }
            }
            if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
        }
    }
}
