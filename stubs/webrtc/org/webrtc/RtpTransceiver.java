// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final String mid;
    private final RtpSender sender = new RtpSender();
    private final RtpReceiver receiver;
    private volatile RtpTransceiverDirection direction;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, String mid, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.mid = mid;
        this.direction = direction;
        receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? new AudioTrack("ra" + mid) : new VideoTrack("rv" + mid));
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }
    public String getMid() { return mid; }
    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
    public RtpTransceiverDirection getDirection() { return direction; }

    /**
     * Always returns true here; the real call can fail, as on a stopped transceiver.
     */
    public boolean setDirection(RtpTransceiverDirection direction) { this.direction = direction; return true; }
}
