package lanvivel.commons;

import android.app.Application;

/**
 * Base application of the commons modules. Each app tells which variant it is, so that shared
 * screens and push handling can behave per app.
 */
public abstract class CloveCommonApplication extends Application {

    public enum ApplicationType {
        APPLICATION_TYPE_CLOVE,
        APPLICATION_TYPE_CLOVENET
    }

    public abstract ApplicationType getApplicationType();
}
