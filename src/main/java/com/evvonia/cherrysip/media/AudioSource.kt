/*
 * Declares an empty media class with no members, state or behavior.
 */
package com.evvonia.cherrysip.media

class AudioSource
