/*
 * Turns a UI component's description, name and type into the parameter Bundle that
 * AnalyticsTracker.logEvent sends.
 */
package unnamed;

import android.os.Bundle;

public class ComponentEventParams{

    Bundle bundle = new Bundle();
    String description;
    String referrer;
    String componentName;
    String componentType;

    public ComponentEventParams(String description, String componentName, String componentType) {
        this.description = description;
        this.componentName = componentName;
        this.componentType = componentType;
        // Always empty here, so this constructor never writes the kh_referrer key.
        this.referrer = "";
        fillBundle();
    }

    private void fillBundle() {
        // The description is skipped when null or empty. Name and type are written even when null.
        if(!AppUtils.isNullOrEmpty(this.description)){
            bundle.putString("kh_description_key",description);
        }
        bundle.putString("kh_component_name",this.componentName);
        bundle.putString("kh_component_type",this.componentType);

        if(!AppUtils.isNullOrEmpty(this.referrer)){
            bundle.putString("kh_referrer",this.referrer);
        }
    }



    public Bundle getBundle() {
        return bundle;
    }
}
