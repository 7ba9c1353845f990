/*
 * Hosts the Compose UI and turns a "conv" intent extra, whether from launch or from onNewIntent,
 * into a pending OpenConv on Nav. Api.init runs before that and before setContent. Bus.appVisible
 * follows onStart and onStop.
 */
package com.fenraro.work

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bar = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
        Api.init(applicationContext)
        handleIntent(intent)
        setContent { NigoTheme { Root() } }
    }

    // 从 intent extras 解析待打开会话
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        // Without a conv extra this returns and leaves Nav.pending unchanged; a missing title or
        // sub becomes empty, and missing ids become 0.
        val key = i?.getStringExtra("conv") ?: return
        Nav.pending = OpenConv(
            key, i.getStringExtra("title") ?: "", i.getStringExtra("sub") ?: "",
            i.getIntExtra("project_id", 0), i.getIntExtra("meeting_id", 0)
        )
        // Removing conv makes a later handleIntent on this same intent return early.
        i.removeExtra("conv")
        i.removeExtra("meeting_id")
    }

    override fun onStart() { super.onStart(); Bus.appVisible = true }
    override fun onStop() { super.onStop(); Bus.appVisible = false }
}
