// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private CapturerObserver observer;

    // Like the real one, stopCapture unregisters the callback before stopping the projection, so
    // the callback hears only of stops from outside; here there are none.
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {}

    @Override public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
            Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override public synchronized void startCapture(int width, int height, int framerate) {
        observer.onCapturerStarted(true);
    }

    @Override public synchronized void stopCapture() { observer.onCapturerStopped(); }
    @Override public synchronized void dispose() {}

    @Override public boolean isScreencast() { return true; }
}
