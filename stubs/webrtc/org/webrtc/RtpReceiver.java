// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    RtpReceiver(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
}
