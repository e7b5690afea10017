package ae.prirato.hami;

public final class R {
    private R() {}

    public static final class color {
        public static int zs_paper=0x7f010006, zs_panel=0x7f010005, zs_ink=0x7f010001,
                zs_ink3=0x7f010002, zs_muted=0x7f010003, zs_rule=0x7f010007,
                zs_faint=0x7f010000, zs_ok=0x7f010004, zs_warn=0x7f010009, zs_scam=0x7f010008;
        private color() {}
    }

    public static final class style {
        public static int Theme_ZeroScam=0x7f040000, ZeroScam_Dialog=0x7f040002,
                ZeroScam_Button=0x7f040001;
        private style() {}
    }

    public static final class string {
        public static int app_name=0x7f030003, tab_report=0x7f030092, tab_check=0x7f030090,
                tab_contacts=0x7f030091, tab_settings=0x7f030093;

        public static int lists_version=0x7f03007e, enable_site_blocking=0x7f030010,
                enable_call_screening=0x7f03000f, enable_sms_warnings=0x7f030011,
                disable_site_blocking=0x7f03000d, update_lists=0x7f030096,
                settings_server=0x7f03008c, settings_language=0x7f03008b, report_consent=0x7f030085, report_this=0x7f030088,
                my_reports=0x7f03007f, report_send=0x7f030086, report_sent=0x7f030087,
                net_failed=0x7f030080, translation_note=0x7f030095, check_title=0x7f03000b,
                check_hint=0x7f030007, paste=0x7f030083, check=0x7f030006,
                check_status=0x7f03000a, check_sender=0x7f030009, share_label=0x7f03008d,
                link_label=0x7f03007c, link_stopped=0x7f03007d, open_official=0x7f030082,
                check_input=0x7f030008, contacts_search=0x7f03000c, official_lines=0x7f030081,
                verdict_official=0x7f030099, verdict_scam=0x7f03009a, verdict_suspicious=0x7f03009b,
                verdict_hidden_link=0x7f030097, verdict_no_signs=0x7f030098, advice_scam=0x7f030001,
                advice_suspicious=0x7f030002, advice_hidden_link=0x7f030000, limits_title=0x7f03007b,
                limits_text=0x7f03007a, sms_scam=0x7f03008e, sms_suspicious=0x7f03008f,
                call_blocked=0x7f030004, call_official=0x7f030005, protections=0x7f030084,
                they_never=0x7f030094, report_title=0x7f030089,
                done=0x7f03000e, search=0x7f03008a,
                family_heading=0x7f030035, family_label=0x7f030036, family_add_up_to=0x7f030012,
                family_save=0x7f030068, family_never=0x7f03003e, family_recent=0x7f03005b,
                family_delete=0x7f030022, family_guardian=0x7f030032, family_setup_title=0x7f03006b,
                family_your_name=0x7f030079, family_phone=0x7f03004c, family_consent=0x7f03001f, family_members=0x7f03003b,
                family_check_title=0x7f03001e, family_check_hint=0x7f03001d, family_check_btn=0x7f03001c,
                family_level_safe=0x7f030039, family_level_susp=0x7f03003a, family_level_high=0x7f030037,
                family_level_low=0x7f030038,
                family_reason_line=0x7f030058, family_reason_code_sms=0x7f030057,
                family_reason_remote_app=0x7f030059, family_reason_bank_sms=0x7f030056,
                family_reason_bank_app=0x7f030055, family_reason_report_yes=0x7f03005a,
                family_sent=0x7f03006a, family_watching=0x7f030077,
                family_event_code_sms=0x7f03002e, family_event_remote_app=0x7f03002f,
                family_event_bank_sms=0x7f03002d, family_event_bank_app=0x7f03002c,
                family_event_report_yes=0x7f030030, family_strip_off=0x7f03006e, family_strip_on=0x7f03006f,
                family_perm_notifications=0x7f030046, family_perm_contacts=0x7f030044,
                family_perm_sms_receive=0x7f030049, family_perm_sms_send=0x7f03004a,
                family_perm_screening=0x7f030048, family_perm_phone_state=0x7f030047,
                family_perm_microphone=0x7f030045, family_perm_usage=0x7f03004b,
                family_remote_apps=0x7f03005d, family_bank_apps=0x7f030019, family_alert_label=0x7f030015,
                family_alert_otp=0x7f030016, family_alert_report=0x7f030017, family_alert_safe=0x7f030018,
                family_alert_call_guardian=0x7f030014,
                family_days_30=0x7f030020, family_days_90=0x7f030021,
                family_name=0x7f03003c, family_notes_title=0x7f030042, family_delete_after=0x7f030023,
                family_head_on=0x7f030034, family_sub_on=0x7f030070, family_head_off=0x7f030033,
                family_change=0x7f03001b, family_call_family=0x7f03001a,
                family_send_test=0x7f030069, family_test_mark=0x7f030071,
                family_demo=0x7f030024, family_demo_prefix=0x7f030025, family_demo_step1=0x7f030027,
                family_demo_step2=0x7f030028, family_demo_step3=0x7f030029, family_demo_real_sms=0x7f030026,
                family_done=0x7f03002a, family_prefilled=0x7f03004e, family_run_demo=0x7f030067,
                family_warn_title=0x7f030076, family_warn_body1=0x7f030074, family_warn_body2=0x7f030075,
                family_not_now=0x7f030040, family_yes=0x7f030078, family_no=0x7f03003f,
                family_agree=0x7f030013, family_not_sure=0x7f030041, family_report_title=0x7f030065,
                family_report_s1=0x7f030062, family_report_s2=0x7f030063, family_report_s3=0x7f030064,
                family_report_head=0x7f03005e, family_report_intro=0x7f03005f,
                family_report_kept=0x7f030060, family_report_rec=0x7f030061,
                family_play=0x7f03004d, family_record=0x7f03005c, family_stop=0x7f03006d,
                family_during_call=0x7f03002b, family_footer=0x7f030031, family_needed=0x7f03003d,
                family_ok=0x7f030043, family_q1=0x7f03004f, family_q2=0x7f030050,
                family_q3=0x7f030051, family_q4=0x7f030052, family_q5=0x7f030053,
                family_q6=0x7f030054, family_restricted=0x7f030066, family_sms=0x7f03006c,
                family_text_lang=0x7f030072, family_voice_help=0x7f030073;
        private string() {}
    }

    public static final class font {
        public static int plex_sans_regular=0x7f020003, plex_sans_semibold=0x7f020004,
                plex_mono_regular=0x7f020002, noto_kufi_arabic=0x7f020001, archivo_medium=0x7f020000;
        private font() {}
    }

    public static final class xml {
        public static int backup_rules=0x7f050000, data_extraction_rules=0x7f050001;
        private xml() {}
    }
}
