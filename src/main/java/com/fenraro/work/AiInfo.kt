/*
 * Holds the server's AI on/off switch, its quota limit, the usage so far and the models on offer.
 */
package com.fenraro.work

data class AiInfo(val enabled: Boolean, val limit: Long, val used: Long, val models: List<AiModel>)
