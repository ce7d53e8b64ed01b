/*
 * Collects string analytics parameters by key and converts them to a Bundle. create starts a new
 * builder, the setters record values under ParamKey names or under free-form keys, and build
 * copies the collected pairs into the Bundle. Values sit in a HashMap until build, so setting the
 * same key twice keeps only the last value.
 */
package unnamed;

import android.os.Bundle;

import java.util.HashMap;

public class EventParamsBuilder {
    private static EventParamsBuilder instance;
    private HashMap<String, String> params = new HashMap<>();
    private Bundle bundle = new Bundle();
    public static EventParamsBuilder create(){
        instance = new EventParamsBuilder();
        return instance;
    }

    public EventParamsBuilder put(String key, String value){
        params.put(key, value);
        return instance;
    }

    public EventParamsBuilder setScreenName(String name){
        params.put(ParamKey.kh_screen_name.toString(), name);
        return instance;
    }
    public EventParamsBuilder setUiElementName(String name){
        params.put(ParamKey.kh_ui_element_name.toString(), name);
        return instance;
    }

    public EventParamsBuilder setDescription(String description){
        params.put(ParamKey.kh_description_key.toString(), description);
        return instance;
    }

    /**
     * Copies pairs in the HashMap's iteration order, which is not fixed. A second build copies
     * into the same Bundle and overwrites matching keys.
     */
    public Bundle build(){
        for (String key: params.keySet()) {
            bundle.putString(key, params.get(key));
        }
        return bundle;
    }

    public EventParamsBuilder setParentScreenName(String parentScreenName) {
        params.put(ParamKey.kh_parent_screen_name.toString(), parentScreenName);
        return instance;
    }

    /**
     * Parameter key names. The setters use toString(), which for these constants returns the
     * constant's own name.
     */
    public enum ParamKey{
        kh_screen_name,
        kh_description_key,
        kh_parent_screen_name,
        kh_ui_element_name,
        kh_form_field_changed,
        kh_request_status,
        kh_device_connection_status,
        kh_command_name,
        kh_command_status,
        kh_battery_charge_level,
        kh_device_customer_id,
        kh_device_model_number,
        kh_device_serial_number,
        kh_new_customer_id,
        kh_new_model_number,
        kh_new_serial_number,
        kh_dob,
        kh_wallet_id,
        kh_name,
        kh_email,
        kh_gender,
        kh_user_mobile_numnber,
        kh_country_selected,
        kh_user_data,
        kh_status,
        kh_app_permission_id,
        kh_last_known_lat_long,
        kh_last_known_address
    }
}
