/*
 * React Native module that checks the record-audio and modify-audio-settings permissions, asks for
 * both when either is missing, and resolves its promise with a boolean without waiting for the
 * user's answer.
 */
package com.mivolix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PermissionMicrophone extends ReactContextBaseJavaModule {
    public PermissionMicrophone(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return "PermissionMicrophone";
    }

    Context mContext;

    public Context getmContext() {
        return mContext;
    }

    /**
     * Holds the latest call's promise, which is resolved within that same call.
     */
    Promise myPromise;

    @ReactMethod
    public void permissionMicrophone(Promise permissionMicrophoneFunctionPromise) {

        myPromise = permissionMicrophoneFunctionPromise;
        // true when the microphone may be used now; false while Android asks the user
        boolean granted = true;

        // Before Android 6.0, permissions are granted at install, so granted stays true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // if any permission is missing
            if (getmContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    getmContext().checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {

                // request the microphone permissions
                granted = false;
                getCurrentActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
            }
        }
        // Resolved before the user answers the dialog, so a first call reports false even if the
        // user then grants; a later call reports true.
        myPromise.resolve(granted);

    }
}
