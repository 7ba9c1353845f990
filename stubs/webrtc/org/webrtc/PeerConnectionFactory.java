// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        private InitializationOptions() {}
        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            private Builder() {}
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static void initialize(InitializationOptions options) { initialized = true; }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private Builder() {}
        /**
         * Both factories are dropped, since nothing here encodes or decodes video.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            // The real factory refuses to be built before initialize, too.
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {}
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            PeerConnection.Observer observer) {
        // The configuration is ignored: ICE servers and policies change nothing here.
        return new PeerConnection(observer);
    }

    public void dispose() {}
}
