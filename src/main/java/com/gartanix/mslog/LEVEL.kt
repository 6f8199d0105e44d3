/*
 * Five constants whose ordinals run from 0 for V to 4 for E.
 */
package com.gartanix.mslog

enum class LEVEL {
    V, D, I, W, E
}
