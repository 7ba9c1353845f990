/*
 * Stateless singleton callback that stops generation through AiStore.stop.
 */
package com.fenraro.work

// 停止生成
object AiStopAction : () -> Unit {
    override fun invoke() {
        AiStore.stop()
    }
}
