/*
 * Lists the named preference entries as enum constants, each carrying the string that getKey
 * returns for it, and reports every one of them as belonging to AppName.CLOVE_COMMON_APP through
 * the PreferenceKey interface. The constant name and its string often differ in wording and case,
 * so code holding a constant reaches the stored value only through getKey. Changing a string
 * changes the key every caller sees while the constant name stays the same.
 */
package unnamed;

/**
 * @description: App Preference Key
 */
public enum AppPreferenceKey implements PreferenceKey {
    /**
     * Each string in this list differs from every other one. A new constant that reused an
     * existing string would give two constants the same key, so a value written through one would
     * be read back through the other.
     */
    USER_PHONE_NO("userPhoneNo"),
    USER_ID("userId"),
    USER_CODE("usercode"),
    IS_SIGNUP_DONE("isSignUpDone"),
    FCM_REGISTRATION_ID("FcmRegistrationId"),
    PANIC_MESSAGE_JSON("panicmessagejson"),
    FCM_REGISTRATION_TO_SERVER_OK("fcmToServerOk"),
    USER_DATA_MODEL_JSON("userdataModelJson"),
    USER_NOMINEES_JSON("userNomineesJson"),
    IS_CURRENT_USER_IN_PANIC_MODE("isCurrentUserInPanicMode"),
    IS_BT_PAIRING_DONE("isBtPairingDone"),
    IS_SOS_WIZARD_DONE("isSosWizardDone"),
    IS_CONVERSATION_WIZARD_DONE("isConversationDone"),
    IS_DND_SHOWN("isDndShown"),
    IS_HELP_WALKTHROUGH_DONE("isHelpWalkthroughDone"),
    SELECTED_CONTACTS_FOR_NOTIFY("selectedContactsForNotify"),

    USER_RESPONSIBILITIES("userResponsibilities"),
    /**
     * Constant names here need not match their strings: this one yields "allOrganisations", and
     * HOME_SCREEN_DATA yields "htmlData".
     */
    USER_ANGLENETWORK("allOrganisations"),
    ANGEL_NETWORK_LOCATION("angelNetworkLocation"),
    USER_INVITEES("userInvitees"),
    USER_RESPONSBILITY_ID("userResponsbilityId"),
    SELECTED_HOME_CONTACTS_FOR_NOTIFY("selectedHomeContactsForNotify"),
    SELECTED_WORK_CONTACTS_FOR_NOTIFY("selectedWorkContactsForNotify"),
    SELECTED_CUSTOM_CONTACTS_FOR_NOTIFY("selectedCustomContactsForNotify"),

    NOTIFICATION_FEATURE_KEY("notification"),
    IS_GUARDIAN_ADDED("isGuardianAdded"),

    IS_CLOVERS_ADDED("isCloversAdded"),
    IS_CLOVERS_NETWORK_ADDED("isCloverNetworkAdded"),
    USER_FITNESS_CLOVERS_JSON("userFitnessCloversJson"),
    USER_FITNESS_ACCEPTED_CLOVERS_JSON("userFitnessAcceptedCloversJson"),


    USER_ACCEPTED_CLOVERS_GOAL_JSON("userAcceptedCloversGoalJson"),


    //Fitness Related
    FITNESS_DEFAULT_DATA("fitnessDefaultData"),
    FITNESS_GOAL_DATA("fitnessGoalData"),
    FITNESS_GOAL_LIST("fitnessGoalList"),
    FITNESS_SUMMARY("fitnessSummary"),
    FITNESS_LOG("fitnessLog"),
    FITNESS_TARGET_SET("fitness_target_set"),
    FITNESS_SAVED_GOAL_ID("fitnessSavedGoalId"),
    THINKING_ABOUT_YOU("isThinkingAboutYouConfigured"),

    //Tau related
    TAU_CONNECTION_DATA_JSON("connectionDataJson"),
    TAU_CONNECTION_LIST("connectionList"),
    /**
     * DRILL_MODE and DRILL_MODE_TIME use unrelated strings, "testMode" and "drillStartTime". When
     * tracing stored data, search by the string rather than by the constant name.
     */
    DRILL_MODE("testMode"),
    DRILL_MODE_NOMINEES("drillModeNominees"),
    TAU_LOG_LIST("logList"),
    LOCATION("location"),
    SHARE_LOCATION_STATE("shareLocation"),
    TAU_NOTIFICATION_COUNT("notificationCount"),
    IS_XIOMI_CHECK_DONE("isXiomiCheckDone"),

    USER_WEIGHT("userWeight"),
    USER_HEIGHT("userHeight"),

    ADDRESS("address"),

    DRILL_MODE_TIME("drillStartTime"),

    HOME_SCREEN_DATA("htmlData"),


    NEW_INSTALLATION("is_new_installation"),
    BLE_DEVICE_INFO("bleDeviceInfo"),
    FIRMWARE_VERSION_ASSETS("firmwareVersionAssets"),

    IS_APP_ONBOARDING_DONE("is_app_onboarding_done"),


    FIRST_TIME_NOTIFY_OVERLAY("notification_overlay"),
    INITIAL_SAFETY_SCREEN("initialSafetyScreen"),
    INVITE_SENT_SCREEN("inviteSentScreen"),
    PANIC_CODE("panic_code"),
    APP_TYPE("app_type"),
    DASHBOARD_MODE("dashboard_mode"),
    FIRST_TIME_PHONE_OVERLAY("phone_overlay"),

    FITNESS_NOTIFICATION_COUNT("fitnessNotificationCount"),
    FITNESS_CHEER_COUNT("fitness_cheer_count"),
    SAFETY_NOTIFICATION_COUNT("safetyNotificationCount"),
    TAU_NOTIFICATION_ACCEPTREJECT_COUNT("tau_accept_reject_count"),
    SAFETY_CLOVERTO_NOTIFICATION_COUNT("safetyCloveToNotificationCOunt"),
    TAU_MESSAGE_COUNT("tauMessageCount"),


    AUTH_TOKEN("userauthtoken"),
    USER_OTP("userotp"),
    BLE_DEVICE("ble_device"),
    /**
     * Unlike the other strings, this one contains a space; getKey returns it unchanged.
     */
    SOFTWARE_UPDATE_CHECK("is_software_update available"),
    DEVICE_AGENT("user_device_agent"),
    APP_SHARE_URL("app_share_url"),
    APP_SHARE_URL_COVE("app_share_url_cove"),

    APP_UPDATE_SHOWN_TIME("app_update_time"),
    IS_WATCH_SWAPPED("is_watch_swapped"),
    IS_CONNECTED_WATCH_INFO_SENT_TO_SERVER("is_connected_device_info_sent"),

    DRILL_ANIMATION_SHOWN("is_drill_anim_shown"),
    FITNESS_DATA_HASHMAP("fitnessDataHashMap"),


    // Wallet related pref

    WALLET_ALERT_ME("alert_me"),
    LOCATION_LAT_LON("location_lat_lon"),
    IS_MOBILE_NO_VERIFICATION_DONE("is_mobile_verification_done"),
    IS_SOCIALSIGN_IN_DONE("is_social_login_done"),
    USER_PROFILE_NAME("user_profile_name"),
    USER_GENDER("user_gender"),
    USER_DOB("user_dob"),
    USER_SOCIAL_MEDIA_ID("user_social_media_id"),
    USER_SOCIAL_PROFILE_PIC_URL("user_social_profile_pic_url"),
    USER_SOCIAL_PROFILE_PIC_FILE_PATH("user_social_profile_pic_file_path"),
    USER_CITY("user_city"),
    USER_COUNTRY("user_country"),
    USER_EMAIL("user_email"),
    USER_EXIST_CHECK("user_exist_check"),
    USER_SESSION_ID("user_session_id"),
    LOGIN_MODE("login_mode"),
    USER_DISMISSED_ALERT("user_dismissed_alert"),
    WALLET_FIRMWARE_VERSION("wallet_firmware_version"),
    WALLET_FIRMWARE_UPDATED("wallet_firmware_updated"),
    WALLET_FIRMWARE_UPDATE_LATER("wallet_firmware_update_later"),
    ADDRESS_WALLET("address_wallet"),
    LOCATION_LAT_LONG_WALLET("location_lat_long_wallet"),
    WALLET_DISCON_LOC_SAVED("wallet_discon_loc_saved");
    /**
     * Set once by the constructor and never reassigned; it is the only per-constant state.
     */
    private String key;

    /**
     * Runs once per constant when the enum class initialises, with the string written beside that
     * constant.
     */
    private AppPreferenceKey(String key) {
        this.key = key;
    }

    /**
     * Returns the same value for every constant, so all keys here fall under one app name however
     * they are grouped in the list.
     */
    @Override
    public AppName getAppName() {
        return AppName.CLOVE_COMMON_APP;
    }

    /**
     * Returns the string from the constant's declaration; for example, USER_ID yields "userId".
     */
    @Override
    public String getKey() {
        return key;
    }
}
