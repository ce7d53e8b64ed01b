/*
 * Packs the details of one API call into a Bundle of analytics parameters when the object is
 * built: version, path, HTTP status, response time, method and, optionally, a message. Callers
 * read the Bundle back with getBundle. The two constructors differ only in whether the kh_message
 * key is written.
 */
package unnamed;

import android.os.Bundle;

public class ApiCallEvent {

    /**
     * Each constructor replaces this with a fresh Bundle before filling it, so the instance
     * created by the initializer is never filled.
     */
    Bundle bundle = new Bundle();
    int apiVersion ;
    String apiPath ;
    int httpCode ;
    int responseTime ;
    String httpMethod ;
    String message ;

    public ApiCallEvent(int apiVersion, String apiPath, int httpCode, int responseTime, String httpMethod ) {
        this.bundle = new Bundle();
        this.apiVersion = apiVersion;
        this.apiPath = apiPath;
        this.httpCode = httpCode;
        this.responseTime = responseTime;
        this.httpMethod = httpMethod;
        fillBundle();
    }

    public ApiCallEvent(int apiVersion, String apiPath, int httpCode, int responseTime, String httpMethod, String message){
        this.bundle = new Bundle();
        this.apiVersion = apiVersion;
        this.apiPath = apiPath;
        this.httpCode = httpCode;
        this.responseTime = responseTime;
        this.httpMethod = httpMethod;
        this.message = message;
        fillBundleWithMessage();
    }

    private void fillBundleWithMessage() {
        // A null or empty path is left out. Every other key is always written, so a null method or
        // message still adds its key with a null value.
        if(!AppUtils.isNullOrEmpty(this.apiPath)){
            bundle.putString("kh_api_path",apiPath);
        }
        bundle.putInt("kh_api_version",this.apiVersion);
        bundle.putInt("kh_http_code",httpCode);
        bundle.putInt("kh_response_time",this.responseTime);
        bundle.putString("kh_http_method",this.httpMethod);
        bundle.putString("kh_message",this.message);
    }

    private void fillBundle() {
        if(!AppUtils.isNullOrEmpty(this.apiPath)){
            bundle.putString("kh_api_path",apiPath);
        }
        bundle.putInt("kh_api_version",this.apiVersion);
        bundle.putInt("kh_http_code",httpCode);
        bundle.putInt("kh_response_time",this.responseTime);
        bundle.putString("kh_http_method",this.httpMethod);
    }

    public Bundle getBundle() {
        return bundle;
    }
}
