package cn.evvonia.cherrycall;

public final class R {
  private R() {}

  public static final class color {
    public static int black_000000=2131034145;

    public static int black_0F4C5061=2131034146;

    public static int black_2F333B=2131034147;

    public static int black_2b2b2b=2131034148;

    public static int black_333333=2131034149;

    public static int black_3C3C3C=2131034150;

    public static int black_404040=2131034151;

    public static int black_4C5061=2131034152;

    public static int black_4D5162=2131034153;

    public static int blue_0075bf=2131034154;

    public static int blue_4D81FF=2131034155;

    public static int colorAccent=2131034173;

    public static int colorPrimary=2131034174;

    public static int colorPrimaryDark=2131034175;

    public static int gray_888888=2131034225;

    public static int gray_9498B0=2131034226;

    public static int gray_C0C3CE=2131034227;

    public static int gray_CCD2E0=2131034228;

    public static int gray_E8E8E8=2131034229;

    public static int gray_F1F3F6=2131034230;

    public static int gray_F2F4F8=2131034231;

    public static int green_11c440=2131034232;

    public static int green_65C468=2131034233;

    public static int red_E85638=2131034333;

    public static int red_e70D0D=2131034334;

    public static int red_ff0000=2131034335;

    public static int setting_left_item=2131034342;

    public static int setting_left_item_selected=2131034343;

    public static int white_B4FFFFFF=2131034363;

    public static int white_FFFFFF=2131034364;

    public static int white_background_f5f5f5=2131034365;

    public static int blue_007AFF=2131034366;

    public static int blue_2E7DFF=2131034367;

    public static int green_34C759=2131034368;

    public static int grey_999999=2131034369;

    public static int red_EE1111=2131034370;

    private color() {}
  }

  public static final class drawable {
    public static int bg_green_notification_btn=2131165271;

    public static int bg_red_notification_btn=2131165272;

    public static int ic_launcher=2131165297;

    public static int ic_translation=2131165302;

    public static int icon_guaduan=2131165303;

    public static int icon_jieting=2131165304;

    private drawable() {}
  }

  public static final class id {
    public static int customer_answer=2131230858;

    public static int customer_endcall=2131230859;

    public static int customer_text=2131230860;

    private id() {}
  }

  public static final class layout {
    public static int custom_notification_layout=2131427359;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=2131492864;

    public static int icon_about_me=2131492865;

    public static int icon_about_me_email=2131492866;

    public static int icon_about_me_phone=2131492867;

    public static int icon_about_me_qrcode=2131492868;

    public static int icon_account=2131492869;

    public static int icon_add_contact=2131492870;

    public static int icon_arrow_down=2131492871;

    public static int icon_arrow_up=2131492872;

    public static int icon_audio_contact=2131492873;

    public static int icon_back=2131492874;

    public static int icon_call=2131492875;

    public static int icon_call_in=2131492876;

    public static int icon_call_in_fail=2131492877;

    public static int icon_call_out=2131492878;

    public static int icon_call_out_fail=2131492879;

    public static int icon_camera_turn=2131492880;

    public static int icon_close=2131492881;

    public static int icon_contacts_active=2131492882;

    public static int icon_contacts_inactive=2131492883;

    public static int icon_contacts_sync=2131492884;

    public static int icon_dial_active=2131492885;

    public static int icon_dial_delete=2131492886;

    public static int icon_dial_inactive=2131492887;

    public static int icon_endcall=2131492888;

    public static int icon_meeting_mic=2131492889;

    public static int icon_meeting_mic_off=2131492890;

    public static int icon_meeting_video=2131492891;

    public static int icon_meeting_video_off=2131492892;

    public static int icon_more_right=2131492893;

    public static int icon_number_keyboard=2131492894;

    public static int icon_out_voice=2131492895;

    public static int icon_phone_out=2131492896;

    public static int icon_preview_call=2131492897;

    public static int icon_pwd_eye=2131492898;

    public static int icon_pwd_eye_close=2131492899;

    public static int icon_record_active=2131492900;

    public static int icon_record_inactive=2131492901;

    public static int icon_right_arrow=2131492902;

    public static int icon_selected=2131492903;

    public static int icon_settings=2131492904;

    public static int icon_splash=2131492905;

    public static int icon_unselect=2131492906;

    public static int icon_video=2131492907;

    public static int icon_video_contact=2131492908;

    private mipmap() {}
  }

  public static final class string {
    public static int about_contact_us=2131689499;

    public static int about_email=2131689500;

    public static int about_follow_us=2131689501;

    public static int about_me_text=2131689502;

    public static int about_phone=2131689503;

    public static int about_scan_qr_hint=2131689504;

    public static int agree_privacy_full=2131689505;

    public static int app_name=2131689507;

    public static int btn_add=2131689511;

    public static int btn_add_contact=2131689512;

    public static int btn_agree=2131689513;

    public static int btn_call=2131689514;

    public static int btn_cancel=2131689515;

    public static int btn_cancel_register=2131689516;

    public static int btn_confirm=2131689517;

    public static int btn_delete_account=2131689518;

    public static int btn_delete_contact=2131689519;

    public static int btn_got_it=2131689520;

    public static int btn_guest_login=2131689521;

    public static int btn_login=2131689522;

    public static int btn_logout=2131689523;

    public static int btn_ok=2131689524;

    public static int btn_re_register=2131689525;

    public static int btn_reject=2131689526;

    public static int btn_save=2131689527;

    public static int btn_sync_contacts=2131689528;

    public static int call_status_unanswered=2131689536;

    public static int call_type_incoming=2131689537;

    public static int call_type_outgoing=2131689538;

    public static int content_desc_audio_call=2131689546;

    public static int content_desc_delete=2131689547;

    public static int content_desc_video_call=2131689548;

    public static int gender_female=2131689558;

    public static int gender_male=2131689559;

    public static int hint_account=2131689561;

    public static int hint_account_name=2131689562;

    public static int hint_account_number=2131689563;

    public static int hint_account_password=2131689564;

    public static int hint_contact_name=2131689565;

    public static int hint_contact_phone=2131689566;

    public static int hint_dial_number=2131689567;

    public static int hint_domain=2131689568;

    public static int hint_keypad=2131689569;

    public static int hint_password=2131689570;

    public static int hint_port=2131689571;

    public static int hint_server_address=2131689572;

    public static int label_account_name=2131689588;

    public static int label_account_number=2131689589;

    public static int label_account_password=2131689590;

    public static int label_domain=2131689591;

    public static int label_earpiece=2131689592;

    public static int label_extension=2131689593;

    public static int label_flip_camera=2131689594;

    public static int label_gender=2131689595;

    public static int label_mute=2131689596;

    public static int label_name=2131689597;

    public static int label_phone=2131689598;

    public static int label_register_status=2131689599;

    public static int label_sip_port=2131689600;

    public static int label_sip_server=2131689601;

    public static int label_speaker=2131689602;

    public static int label_use_protocol=2131689603;

    public static int label_video=2131689604;

    public static int label_visibility=2131689605;

    public static int language_en=2131689606;

    public static int language_en_zh=2131689607;

    public static int language_ja=2131689608;

    public static int language_ko=2131689609;

    public static int language_system=2131689610;

    public static int language_zh=2131689611;

    public static int login_subtitle=2131689612;

    public static int msg_add_failed=2131689689;

    public static int msg_audio_permission_request=2131689690;

    public static int msg_call_ended=2131689691;

    public static int msg_call_failed_state=2131689692;

    public static int msg_camera_permission_request=2131689693;

    public static int msg_connecting=2131689694;

    public static int msg_contacts_permission_required=2131689695;

    public static int msg_delete_failed=2131689696;

    public static int msg_disconnecting=2131689697;

    public static int msg_feature_developing=2131689698;

    public static int msg_incomplete_sip_info=2131689699;

    public static int msg_load_failed=2131689700;

    public static int msg_login_expired=2131689701;

    public static int msg_login_failed=2131689702;

    public static int msg_login_no_permission=2131689703;

    public static int msg_login_wrong_credentials=2131689704;

    public static int msg_no_call_record=2131689705;

    public static int msg_no_contacts=2131689706;

    public static int msg_no_extension=2131689707;

    public static int msg_no_preview_call_numbers=2131689708;

    public static int msg_no_preview_call_tasks=2131689709;

    public static int msg_notification_permission_warning=2131689710;

    public static int msg_peer_busy_retry=2131689711;

    public static int msg_peer_busy_state=2131689712;

    public static int msg_peer_bye=2131689713;

    public static int msg_permission_request=2131689714;

    public static int msg_permission_warning=2131689715;

    public static int msg_please_login=2131689716;

    public static int msg_please_retry=2131689717;

    public static int msg_press_again_exit=2131689718;

    public static int msg_preview_call_need_account=2131689719;

    public static int msg_register_failed=2131689720;

    public static int msg_save_success=2131689721;

    public static int msg_sip_account_not_found=2131689722;

    public static int msg_sip_expired=2131689723;

    public static int msg_sip_register_failed=2131689724;

    public static int msg_sync_complete=2131689725;

    public static int preview_call_status_done=2131689771;

    public static int preview_call_status_in_progress=2131689772;

    public static int preview_call_status_not_started=2131689773;

    public static int privacy_commitment=2131689774;

    public static int privacy_guide_content=2131689775;

    public static int privacy_policy_link=2131689776;

    public static int settings_about_us=2131689783;

    public static int settings_blocklist=2131689784;

    public static int settings_call_translation=2131689785;

    public static int settings_language=2131689786;

    public static int settings_privacy_policy=2131689787;

    public static int settings_scan_add_account=2131689788;

    public static int settings_sip_account=2131689789;

    public static int settings_version=2131689790;

    public static int status_registered=2131689795;

    public static int status_unregistered=2131689796;

    public static int tab_all_calls=2131689800;

    public static int tab_call_records=2131689801;

    public static int tab_contacts=2131689802;

    public static int tab_dialpad=2131689803;

    public static int tab_missed_calls=2131689804;

    public static int text_guest=2131689806;

    public static int time_unit_minute=2131689807;

    public static int time_unit_second=2131689808;

    public static int title_about_us=2131689809;

    public static int title_add_sip_account=2131689810;

    public static int title_call_translation=2131689811;

    public static int title_contact_detail=2131689812;

    public static int title_edit_sip_account=2131689813;

    public static int title_language_settings=2131689814;

    public static int title_preview_call_tasks=2131689815;

    public static int title_privacy_guide=2131689816;

    public static int title_privacy_policy=2131689817;

    public static int title_self_info=2131689818;

    public static int title_settings=2131689819;

    public static int title_sip_account=2131689820;

    public static int title_system_contacts=2131689821;

    public static int toast_enter_number=2131689822;

    public static int toast_select_extension=2131689823;

    public static int translation_enable_call=2131689826;

    public static int translation_my_language=2131689827;

    public static int translation_other_language=2131689828;

    public static int translation_overlay_empty=2131689829;

    public static int translation_overlay_title=2131689830;

    public static int visibility_private=2131689831;

    public static int visibility_public=2131689832;

    public static int welcome_login=2131689833;

    public static int action_audio_call=2131689834;

    public static int action_video_call=2131689835;

    public static int action_remove=2131689836;

    public static int action_select_account=2131689837;

    public static int goto_login=2131689838;

    public static int incoming_call_prompt=2131689839;

    public static int preview_call_action_call=2131689840;

    public static int preview_call_action_stop=2131689841;

    public static int sip_third=2131689842;

    public static int time_today=2131689843;

    public static int time_yesterday=2131689844;

    public static int time_tomorrow=2131689845;

    public static int time_date_fmt=2131689846;

    private string() {}
  }

  public static final class style {
    public static int Theme_Cherrycallandroid=2131755431;

    public static int Theme_Cherrycallandroid_Scanner=2131755432;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config=2131886080;

    private xml() {}
  }
}
