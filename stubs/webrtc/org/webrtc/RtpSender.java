// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

public class RtpSender {
    private volatile MediaStreamTrack track;
    RtpSender() {}

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) { this.track = track; return true; }

    public MediaStreamTrack track() { return track; }
}
