/*
 * Wraps one Long, uap, fixed at construction, with no other members.
 */
package com.evvonia.cherrysip.h323

class H323UserAgent(val uap: Long) {
}
