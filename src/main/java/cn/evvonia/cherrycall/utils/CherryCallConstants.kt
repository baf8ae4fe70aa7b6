/*
 * Collects the string keys used to store and read app settings and session data, such as login
 * tokens, SIP server details, account fields, push identifiers, dial and navigation history and
 * call-translation choices, plus the logging tag. Keeping each key here means writers and readers
 * share one spelling. Keys are case-sensitive, and some are upper-case while others are
 * lower-case.
 */
package cn.evvonia.cherrycall.utils

object CherryCallConstants {
    const val TAG = "cherrycall"
    const val CURRENT_UA_AOR = "CURRENT_UA_AOR"

    const val PLATFORM_USER_VERTO_TOKEN = "PLATFORM_USER_VERTO_TOKEN"
    const val PLATFORM_REFRESH_TOKEN = "PLATFORM_REFRESH_TOKEN"
    const val PLATFORM_BASE_URL = "PLATFORM_BASE_URL"
    const val PLATFORM_USER_TOKEN = "PLATFORM_USER_TOKEN"
    const val PLATFORM_SIP_IP = "PLATFORM_SIP_IP"
    const val PLATFORM_SIP_PORT = "PLATFORM_SIP_PORT"
    const val PLATFORM_AOR = "PLATFORM_AOR"
    const val PLATFORM_DOMAIN = "PLATFORM_DOMAIN"
    const val PLATFORM_ACCOUNT_LOGIN = "PLATFORM_ACCOUNT_LOGIN"
    const val PLATFORM_ACCOUNT_ID = "PLATFORM_ACCOUNT_ID"
    const val PLATFORM_ACCOUNT_NUMBER = "PLATFORM_ACCOUNT_NUMBER"
    const val PLATFORM_ACCOUNT_NAME = "PLATFORM_ACCOUNT_NAME"
    const val PLATFORM_ACCOUNT_PASSWORD = "PLATFORM_ACCOUNT_PASSWORD"
    const val PUSH_ID = "PUSH_ID"
    /**
     * The stored key text differs from this constant's name, so code that uses a literal string
     * instead of this constant must use VIDEO_CODEC_VALUE.
     */
    const val TURN_ON_CAMERA_JOINING_MEETING = "VIDEO_CODEC_VALUE"
    const val PLATFORM_TOKEN_EXPIRES = "PLATFORM_TOKEN_EXPIRES"
    const val PUSH_TOKEN = "PUSH_TOKEN"
    const val HAD_AGREE_PERMISSIONS = "HAD_AGREE_PERMISSIONS"

    const val LAST_DIAL_CONTENT = "LAST_DIAL_CONTENT"
    const val LAST_LOGIN_ACCOUNT = "LAST_LOGIN_ACCOUNT"
    /**
     * This key and the next are lower-case, unlike most keys here; a read or write in another case
     * would not find the same entry.
     */
    const val MICROPHONE_GAIN = "microphone_gain"
    const val SIP_LISTENING_PORT = "sip_listening_port"

    // ----------------------sp result consts
    const val SIP_NO_REGISTER_CALL_MODE = "SIP_NO_REGISTER_CALL_MODE"

    const val DEVICE_NAME = "device_name"
    const val LAST_HOME_ROUTE = "LAST_HOME_ROUTE"
    const val LAST_PAGE_STACK = "LAST_PAGE_STACK"
    const val HAD_LOGIN_GUEST = "HAD_LOGIN_GUEST"
    /**
     * These three keys back the reads in CallTranslationUtil.
     */
    const val CALL_TRANSLATION_ENABLED = "CALL_TRANSLATION_ENABLED"
    const val CALL_TRANSLATION_MY_LANG = "CALL_TRANSLATION_MY_LANG"
    const val CALL_TRANSLATION_OTHER_LANG = "CALL_TRANSLATION_OTHER_LANG"
}
