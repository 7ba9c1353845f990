// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

// The real interface has onFrame(VideoFrame); no frames exist here.
public interface VideoSink {}
