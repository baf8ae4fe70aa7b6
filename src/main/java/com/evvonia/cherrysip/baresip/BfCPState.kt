/*
 * Two values, START and STOP; the enum carries no data.
 */
package com.evvonia.cherrysip.baresip

enum class BfCPState {
    START,
    STOP
}
