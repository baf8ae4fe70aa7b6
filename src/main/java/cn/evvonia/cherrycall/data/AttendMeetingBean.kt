/*
 * Holds one meeting's data as mostly string fields, plus three mutable transient fields for local,
 * duration and reminder state.
 */
package cn.evvonia.cherrycall.data

/**
 * Only meeting_flag and current_meeting_id lack defaults, so every construction must pass them;
 * other strings default to empty and moderator_other to null.
 */
data class AttendMeetingBean(
    val end_date: String = "",
    val realm: String = "",
    val nbr: String = "",
    val start_date: String = "",
    val auto_mute: String = "",
    val id: String = "",
    val user_id: String = "",
    val description: String = "",
    var name: String = "",
    val updated_at: String = "",
    val created_at: String = "",
    val moderator: String = "",
    val deleted_at: String = "",
    val pin: String = "",
    val recurrent_meeting: String = "",
    val moderator_other: Boolean? = null,
    val reminder_time: String = "",
    val moderator_name: String = "",
    val meeting_flag :String,
    val current_meeting_id : String,
    val recurrent_end_date : String = "",
    val type : String = "",
    @Transient var isLocal: Boolean = false,
    @Transient var duration : Long = 0L,
    @Transient var hadRemind : Boolean = false
) {
}
