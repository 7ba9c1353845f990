// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

// Negotiation without media: the SDP holds one "m=<kind>" and "a=mid:<mid>" pair per transceiver,
// each m-line gets one host candidate on 127.0.0.1, and ICE is CONNECTED once both descriptions
// are set and a remote candidate arrived. Callbacks run on the caller's thread.
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private boolean localSet, remoteSet, gotCandidate;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
            RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(mediaType, String.valueOf(transceivers.size()), init.direction);
        transceivers.add(t);
        return t;
    }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public synchronized void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // Neither create call checks the signaling state and onCreateFailure never fires; the real
        // one fails, for example, an answer with no remote offer set.
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    public synchronized void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    }

    private String sdp() {
        StringBuilder b = new StringBuilder("v=0\r\n");
        for (RtpTransceiver t : transceivers) {
            b.append(t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "m=audio" : "m=video")
                    .append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(t.getMid()).append("\r\n");
        }
        return b.toString();
    }

    // Each m-line of an SDP text as {kind, mid}.
    private static List<String[]> mLines(String sdp) {
        List<String[]> out = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) out.add(new String[] {line.substring(2).split(" ")[0], String.valueOf(out.size())});
            else if (line.startsWith("a=mid:") && !out.isEmpty()) out.get(out.size() - 1)[1] = line.substring(6);
        }
        return out;
    }

    public synchronized void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        // The type and state go unchecked and neither onSignalingChange nor onIceGatheringChange
        // fires here, unlike the real connection.
        localSet = true;
        observer.onSetSuccess();
        List<String[]> lines = mLines(sdp.description);
        for (int i = 0; i < lines.size(); i++) {
            this.observer.onIceCandidate(new IceCandidate(lines.get(i)[1], i,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
        }
        maybeConnect();
    }

    // Remote m-lines are matched to transceivers by mid; a missing one is created, as for an offer.
    public synchronized void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        remoteSet = true;
        List<RtpTransceiver> matched = new ArrayList<>();
        for (String[] m : mLines(sdp.description)) {
            RtpTransceiver found = null;
            for (RtpTransceiver t : transceivers) if (m[1].equals(t.getMid())) found = t;
            if (found == null) {
                found = new RtpTransceiver(m[0].equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                        : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, m[1], RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                transceivers.add(found);
            }
            matched.add(found);
        }
        // onTrack fires for every remote m-line on each call, even for transceivers already
        // reported; the real connection reports a track only when it starts receiving.
        for (RtpTransceiver t : matched) this.observer.onTrack(t);
        observer.onSetSuccess();
        maybeConnect();
    }

    // Like the real one, a candidate before the remote description is refused.
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (!remoteSet) return false;
        gotCandidate = true;
        maybeConnect();
        return true;
    }

    private void maybeConnect() {
        if (localSet && remoteSet && gotCandidate && iceState == IceConnectionState.NEW) {
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState s) {
        iceState = s;
        observer.onIceConnectionChange(s);
    }

    public synchronized void close() {
        if (iceState != IceConnectionState.CLOSED) setIceState(IceConnectionState.CLOSED);
    }

    public void dispose() { close(); }
}
