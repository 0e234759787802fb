package com.tp.adx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandleClickTest {
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    @Test
    public void isApkInstalled() {
        install("com.example.game");
        HandleClick handleClick = new HandleClick(application);
        assertTrue(handleClick.isApkInstalled(application, "com.example.game"));
        assertFalse(handleClick.isApkInstalled(application, "com.example.absent"));
        assertFalse(handleClick.isApkInstalled(null, "com.example.game"));
        assertFalse(handleClick.isApkInstalled(application, ""));
    }
}
