package com.mivolix;

import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Gives the JavaScript side the device's ANDROID_ID, or an empty string when there is none.
 */
public class DeviceId extends ReactContextBaseJavaModule {
    public DeviceId(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DeviceId";
    }

    @ReactMethod
    public void getDeviceId(Promise promise) {
        String id = Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        promise.resolve(id == null ? "" : id);
    }
}
