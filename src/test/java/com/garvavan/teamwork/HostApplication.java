package com.garvavan.teamwork;

import android.content.ComponentName;

import com.eldanix.base.service.QDIMService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app under Robolectric: a device binds QDIMService in the app's own process, so
 * QDClient.init gets its binder; Robolectric answers bindService with no binder unless it is told which one.
 * A device also has external storage, which several screens ask for.
 */
public class HostApplication extends QDApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, QDIMService.class),
                Robolectric.setupService(QDIMService.class).onBind(null));
        super.onCreate();
    }
}
