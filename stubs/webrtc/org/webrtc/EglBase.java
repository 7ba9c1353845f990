// Stand-in for io.github.webrtc-sdk:android (org.webrtc), used only on this machine's build.
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context c = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return c; }
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();
    void release();
}
