/*
 * Lists the colour tones that a status badge can take.
 */
package com.norremex.app.ui.components

enum class OpsTone {
    OK,
    WARN,
    BAD,
    INFO,
    NEUTRAL
}
