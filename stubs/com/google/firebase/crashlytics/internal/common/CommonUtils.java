// Stand-in for Crashlytics' CommonUtils: the root check looks for an su binary in the device's
// own system folders.
package com.google.firebase.crashlytics.internal.common;

import java.io.File;

public class CommonUtils
{
    public static boolean isRooted()
    {
        for (String folder : new String[] { "/system/bin", "/system/xbin", "/sbin" })
        {
            if (new File(folder, "su").exists())
            {
                return true;
            }
        }
        return false;
    }
}
