/*
 * Playback mode of a screen; STREAM is its only value.
 */
package com.dravolia;

/** How a screen's tracks are played; the radio screens stream. */
public enum PlayerType {
    STREAM
}
