// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id, "video"); }

    // No frames flow here, so sinks are not kept.
    public void addSink(VideoSink sink) {}
    public void removeSink(VideoSink sink) {}
}
