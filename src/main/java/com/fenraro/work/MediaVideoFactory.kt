/*
 * Factory that builds a VideoView for a URL, attaches a MediaController anchored to that view, and
 * starts playback once the media is prepared.
 */
package com.fenraro.work

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView

private class MediaVideoFactory(private val url: String) : (Context) -> VideoView {
    override fun invoke(context: Context) = VideoView(context).apply video@{
        setMediaController(MediaController(context).apply { setAnchorView(this@video) })
        setVideoURI(Uri.parse(url))
        setOnPreparedListener { it.start() }
    }
}
