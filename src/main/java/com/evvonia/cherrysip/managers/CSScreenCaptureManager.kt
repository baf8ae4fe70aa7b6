/*
 * Declares an empty singleton object that holds no state and does no work.
 */
package com.evvonia.cherrysip.managers

object CSScreenCaptureManager
