package com.fenraro.work

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** SdpObserver with empty members: subclasses override only the callbacks they need. */
open class SdpObs : SdpObserver {
    override fun onCreateSuccess(d: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) {}
}
