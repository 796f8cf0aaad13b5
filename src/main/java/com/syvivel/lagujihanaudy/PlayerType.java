/*
 * Names the single playback mode, STREAM, so every non-null PlayerType is STREAM.
 */
package com.syvivel.lagujihanaudy;

/**
 * How tracks are played: STREAM plays them in this app's AudioService.
 */
enum PlayerType {
    STREAM
}
