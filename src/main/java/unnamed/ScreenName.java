package unnamed;

/**
 * Without a value field, a constant's name or ordinal is its only identity, so renames and
 * reordering change what is recorded.
 */
public enum ScreenName {
    //Splash Screen
    main_splash,
    //Main Dashboard Screen (After login)
    main_home_dashboard,

    //Navigation menu screen
    navigation_menu_screen,
    //EditUser profile Screen
    edit_user_profile_screen,
    //Pair your wallet screens
    pair_your_wallet_screen,
    search_your_wallet_screen,

    //Profile name screen
    profile_name_screen,
    //Profile emaial screen
    profile_email_screen,
    //Profile gender screen
    profile_gender_screen,
    //Prompt
    gender_dialog,
    profile_dob_screen,

    //Profile Picture screen
    profile_picture_screen,

    //Bluetooth turn off screen
    bluetooth_turn_off_screen,

    //Last seen tracking screen
    tracking_screen,
    //Map screen
    map_screen,

    wallet_disconnected_screen,
    mobile_number_verification_screen,
    country_selection_screen,
    enter_otp_screen,
    existing_user_screen,
    social_login_screen,
    onboarding_screen,

    photo_selection_dialog,
    confirm_mobile_number_dailog,
    swap_wallet_confirmation_dialog,
    bluetooth_dialog,
    profile_details_screen,
    terms_and_conditions_screen,
    privacy_policy_screen,
    wallet_connected_screen,
    my_wallet_screen,
    about_screen,
    unpair_wallet_popup,
    grant_permission_dialog,
    help_screen,
    fix_a_problem_screen,
    faq_screen,
    firmware_update_popup,
    firmware_update_screen,
    firmware_update_completed_screen,
    /**
     * The same constant name also exists in UiEvent. Each enum is separate, so name() returns the
     * same string for both.
     */
    open_firmwareware_updated_success_popup,
    battery_level_dialog,
    alarm_screen,
    date_selector
}
