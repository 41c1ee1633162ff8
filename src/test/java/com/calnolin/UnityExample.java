package com.calnolin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnolin.rsjavalib.RSActivity;
import com.calnolin.rsplugin.RSPluginManager;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays Unity's part: starts the app and its activity as Android does, then makes the calls listed
 * in the file named by -Dunity.calls, one a line:
 *   create <plugin class> | send <plugin class> <method> <data> | fetch <plugin class> <key> <data> | device <key>
 * and prints each returned value and every message sent to Unity. Left out of the test run:
 *   mvn -q test -Dtest=UnityExample -Dunity.calls=examples/unity-calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    private int shown;

    @Test
    public void play() throws Exception
    {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.buildActivity(RSActivity.class).setup();
        idleAndShow();
        RSPluginManager unity = RSPluginManager.getInstance();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls", "examples/unity-calls.txt"))))
        {
            String[] call = line.trim().split(" ", 4);
            if (line.isBlank() || line.startsWith("#"))
            {
                continue;
            }
            System.out.println("> " + line);
            String data = call.length > 3 ? call[3] : "";
            switch (call[0])
            {
                case "create": unity.CreateNativePlugin(call[1]); break;
                case "send": unity.SendMessageToNative(call[1], call[2], data); break;
                case "fetch": System.out.println("  = " + unity.FetchDataFromNative(call[1], call[2], data)); break;
                case "device": System.out.println("  = " + unity.FetchDeviceDetails(call[1])); break;
                default: System.out.println("  unknown call");
            }
            idleAndShow();
        }
    }

    private void idleAndShow()
    {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; shown < messages.size(); shown++)
        {
            System.out.println("  Unity <- " + messages.get(shown).msg);
        }
    }
}
