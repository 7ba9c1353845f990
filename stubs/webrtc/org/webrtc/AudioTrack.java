// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, "audio"); }
}
