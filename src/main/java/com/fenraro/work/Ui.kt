/*
 * Shared Compose building blocks for a sky-blue, white-frosted look. Color constants and a 24dp
 * rounded shape are defined once and reused by the theme wrapper, the background, cards, buttons,
 * text fields, chips, dialogs and the bottom navigation bar. AppBackground paints a gradient, two
 * translucent circles and a rotated, tiled logo watermark behind its content. ProgressDialog
 * delegates its indicator to ProgressRing, and BottomBar is built on Glass and places RedDot on
 * one tab. None of these composables keep state of their own: selection, unread counts, field text
 * and all callbacks come from the caller.
 */
package com.fenraro.work

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.res.imageResource
import kotlin.math.hypot

// 主题色：天空蓝 + 白磨砂。
val Sky = Color(0xFF6DB8F7)
val SkyDeep = Color(0xFF3A93E8)
val SkyPale = Color(0xFFE6F4FF)
val Ink = Color(0xFF1F3B57)
val InkSoft = Color(0xFF6B8399)
/**
 * Default shape for Glass, also used by ProgressDialog's card.
 */
val Shape24 = RoundedCornerShape(24.dp)

@Composable
fun NigoTheme(content: @Composable () -> Unit) {
    // Only these color roles are set; every other role keeps the lightColorScheme default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = SkyDeep, onPrimary = Color.White,
            background = Color.White, surface = Color.White, onSurface = Ink
        ), content = content
    )
}

/** 全局渐变背景 + 两颗柔光蓝球。 */
@Composable
fun AppBackground(content: @Composable BoxScope.() -> Unit) {
    // The bitmap's own width and height fix the aspect ratio of each watermark tile drawn below.
    val logo = ImageBitmap.imageResource(R.drawable.bg_logo)
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(
                    Color(0xFFD2EAFF), Color(0xFFF0F8FF), Color.White
                )
            )
        )
    ) {
        // Shifted 60dp left, so part of this 220dp circle lies past the left edge of the screen.
        Box(
            Modifier.offset((-60).dp, 80.dp).size(220.dp)
                .clip(CircleShape).background(Sky.copy(alpha = 0.18f))
        )
        // Anchored to the bottom-end corner, then pushed 70dp right and 120dp up, so it overhangs
        // the right edge.
        Box(
            Modifier.align(Alignment.BottomEnd).offset(70.dp, (-120).dp).size(240.dp)
                .clip(CircleShape).background(Sky.copy(alpha = 0.15f))
        )
        // 以 -20° 斜铺半透明 logo 水印，奇数行错开半格
        Canvas(Modifier.fillMaxSize()) {
            // Tiles are 190dp wide, and the height keeps the logo's aspect ratio: a 400x200 logo
            // gives h equal to half of w. coerceAtLeast(1) keeps the tile at least one pixel tall
            // even for a very wide logo.
            val w = 190.dp.toPx().toInt()
            val h = (w * logo.height.toFloat() / logo.width).toInt().coerceAtLeast(1)
            // Grid steps are one tile plus a gap: 50dp across and 64dp down.
            val gx = 50.dp.toPx().toInt() + w
            val gy = 64.dp.toPx().toInt() + h
            // The canvas diagonal, about 2203px on a 1080x1920 canvas. Tiling a square of this
            // side around the center keeps every corner covered after the grid is rotated.
            val diag = hypot(size.width.toDouble(), size.height.toDouble()).toFloat()
            rotate(-20f, pivot = center) {
                var row = 0
                // Rows run from half a diagonal above the center to half a diagonal below it.
                var yPos = center.y - diag / 2f
                while (yPos < center.y + diag / 2f) {
                    // Odd rows start half a horizontal step later, so the tiles sit staggered like
                    // bricks.
                    var xPos = center.x - diag / 2f + if (row % 2 == 0) 0f else gx / 2f
                    while (xPos < center.x + diag / 2f) {
                        drawImage(
                            logo,
                            dstOffset = IntOffset(xPos.toInt(), yPos.toInt()),
                            dstSize = IntSize(w, h),
                            alpha = 0.30f
                        )
                        xPos += gx
                    }
                    yPos += gy
                    row++
                }
            }
        }
        // Content is drawn last, so it sits above the gradient, the circles and the watermark.
        content()
    }
}

/** 不可点取消的进度框；progress=null 显示菊花。 */
@Composable
fun ProgressDialog(text: String, progress: Float?) {
    // The dismiss callback is empty, so back presses and outside taps do nothing; the caller has
    // to stop composing the dialog to close it.
    Dialog(onDismissRequest = {}) {
        Column(
            Modifier.clip(Shape24).background(Color.White)
                .padding(horizontal = 36.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ProgressRing(progress, 60.dp)
            Spacer(Modifier.height(14.dp))
            Text(text, color = Ink, fontSize = 15.sp)
        }
    }
}

@Composable
fun ProgressRing(progress: Float?, size: Dp, modifier: Modifier = Modifier) {
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // A null progress shows the indeterminate spinner.
        if (progress == null) {
            CircularProgressIndicator(
                Modifier.fillMaxSize(),
                color = SkyDeep, strokeWidth = 4.dp
            )
        } else {
            // Clamped so the ring and label stay within 0–100%: 1.3 shows 100%, and 0.456 shows
            // 45% because toInt truncates.
            val p = progress.coerceIn(0f, 1f)
            CircularProgressIndicator(
                progress = { p }, modifier = Modifier.fillMaxSize(),
                color = SkyDeep, strokeWidth = 4.dp, trackColor = SkyPale
            )
            // The label size scales with the ring, so a 60dp ring gets 13.2sp text.
            Text("${(p * 100).toInt()}%", color = Ink, fontSize = (size.value * 0.22f).sp)
        }
    }
}

/** 未读红点：半透明红底 + 白字（n<=0 不显示）。 */
@Composable
fun RedDot(n: Int, modifier: Modifier = Modifier) {
    // Returns before emitting anything, so callers can pass raw counts, including zero or negative
    // ones.
    if (n <= 0) return
    Box(
        modifier.defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
            .clip(CircleShape).background(Color(0xFFE5484D).copy(alpha = 0.72f))
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        // Counts above 99 collapse to "99+" in a smaller font: 150 shows "99+" at 8sp, while 7
        // shows "7" at 10sp. The 18dp minimum keeps single digits round, and the horizontal
        // padding lets wider text stretch the pill.
        Text(
            if (n > 99) "99+" else n.toString(), color = Color.White,
            fontSize = if (n > 99) 8.sp else 10.sp, lineHeight = 10.sp
        )
    }
}

/** 白磨砂卡片。 */
@Composable
fun Glass(
    modifier: Modifier = Modifier, shape: Shape = Shape24,
    content: @Composable ColumnScope.() -> Unit
) {
    // Clipping comes before the background so the fill follows the shape, and the border uses the
    // same shape so their outlines match.
    Column(
        modifier.clip(shape).background(Color.White.copy(alpha = 0.62f))
            .border(1.dp, Color.White.copy(alpha = 0.9f), shape),
        horizontalAlignment = Alignment.Start, content = content
    )
}

@Composable
fun BlueButton(
    text: String, modifier: Modifier = Modifier,
    enabled: Boolean = true, onClick: () -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so the button always spans the
    // available width. A 52dp height with 26dp corners gives fully rounded ends.
    Button(
        onClick, modifier = modifier.fillMaxWidth().height(52.dp), enabled = enabled,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = SkyDeep, disabledContainerColor = Sky.copy(alpha = 0.5f),
            disabledContentColor = Color.White
        )
    ) { Text(text, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
}

@Composable
fun NiField(
    value: String, onChange: (String) -> Unit, label: String,
    modifier: Modifier = Modifier, password: Boolean = false, singleLine: Boolean = true
) {
    // The password flag switches masking and keyboard type together, so they never disagree. The
    // caller owns the text through value and onChange.
    OutlinedTextField(
        value, onChange, modifier = modifier.fillMaxWidth(), label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else KeyboardType.Text
        ),
        singleLine = singleLine, shape = RoundedCornerShape(20.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = SkyDeep, unfocusedBorderColor = Sky.copy(alpha = 0.5f),
            focusedContainerColor = Color.White.copy(alpha = 0.6f),
            unfocusedContainerColor = Color.White.copy(alpha = 0.5f)
        )
    )
}

@Composable
fun NiChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The end padding comes before clip, so the 8dp gap lies outside the chip. clickable comes
    // after clip, so the ripple stays inside the pill, and the inner padding is part of the tap
    // area. RoundedCornerShape(50) is a percentage, which gives a pill shape.
    Box(
        Modifier.padding(end = 8.dp).clip(RoundedCornerShape(50))
            .background(if (selected) SkyDeep else Color.White.copy(alpha = 0.7f))
            .border(1.dp, Sky.copy(alpha = 0.6f), RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp)
    ) { Text(text, color = if (selected) Color.White else Ink, fontSize = 14.sp) }
}

/** 退出登录确认（圆角白卡）。 */
@Composable
fun LogoutDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val shape = RoundedCornerShape(28.dp)
    // Tapping outside or pressing back calls onDismiss, the same callback as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onConfirm) {
                Text("退出", color = SkyDeep, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消", color = InkSoft) } },
        title = { Text("退出登录？") }, text = { Text("退出后需要重新登录才能使用") },
        shape = shape, containerColor = Color.White.copy(alpha = 0.96f)
    )
}

@Composable
fun BottomBar(tab: Int, unread: Int, onTab: (Int) -> Unit) {
    // List order sets the tab indexes 0–4 that are passed to onTab and compared with tab. The null
    // icon marks the AI slot, which is drawn as text instead of an icon.
    val items = listOf(
        "首页" to Icons.Default.Home, "项目" to Icons.Default.Menu,
        "AI" to null, "沟通" to Icons.Default.Email, "我的" to Icons.Default.Person
    )
    Glass(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
        shape = RoundedCornerShape(32.dp)
    ) {
        Row(Modifier.padding(6.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives each of the five items an equal share of the row width.
            items.forEachIndexed { i, (t, ic) ->
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(26.dp))
                        .background(if (tab == i) Sky.copy(alpha = 0.3f) else Color.Transparent)
                        .clickable { onTab(i) }.padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        if (ic != null) {
                            Icon(
                                ic, null,
                                tint = if (tab == i) SkyDeep else InkSoft
                            )
                        } else {
                            // The 24dp box matches the default Icon size, so the AI label lines up
                            // with the icon tabs.
                            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                                Text(
                                    "AI", fontSize = 16.sp, fontWeight = FontWeight.Black,
                                    color = if (tab == i) SkyDeep else InkSoft
                                )
                            }
                        }
                        // Index 3 is the email-icon tab. Its badge is aligned to the top-end of
                        // the icon box and nudged outward, and RedDot hides itself when unread is
                        // 0 or less.
                        if (i == 3) {
                            RedDot(unread, Modifier.align(Alignment.TopEnd).offset(12.dp, (-6).dp))
                        }
                    }
                    Text(
                        t, fontSize = 12.sp, color = if (tab == i) SkyDeep else InkSoft
                    )
                }
            }
        }
    }
}
