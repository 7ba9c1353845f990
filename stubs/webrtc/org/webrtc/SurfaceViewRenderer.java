// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}
    public void setMirror(boolean mirror) {}
    public void release() {}
}
