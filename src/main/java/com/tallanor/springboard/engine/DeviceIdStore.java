package com.tallanor.springboard.engine;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device ID kept in the SDK's key file; when the file holds none, derives it from the
 * device (Android ID, else the hardware serial).
 */
public class DeviceIdStore
{
    /**
     * The sources are tried in order: the first line of the key file, then the Android ID, then
     * Build.SERIAL. The serial is returned as it is, even when empty.
     */
    public static String read(Context context, String dirPath, String fileName) throws IOException
    {
        String deviceId = null;
        File file = new File(dirPath, fileName);
        if (file.isFile())
        {
            // A missing file is not an error and falls through. A file that exists but can't be
            // opened or read throws IOException to the caller.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try
            {
                // Only the first line is read; the rest of the file is ignored.
                deviceId = reader.readLine();
            }
            finally
            {
                reader.close();
            }
        }
        if (deviceId != null)
        {
            deviceId = deviceId.trim();
        }
        // A blank or whitespace-only line counts as no ID. Without a context the Android ID step
        // is skipped.
        if (TextUtils.isEmpty(deviceId) && context != null)
        {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(deviceId))
        {
            deviceId = Build.SERIAL;
        }
        return deviceId;
    }
}
