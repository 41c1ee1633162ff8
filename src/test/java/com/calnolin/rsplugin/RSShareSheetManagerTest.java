/*
 * Tests the share sheet plug-in. A share request starts a system chooser, and the component the
 * user picks reaches the plug-in either through the chooser's result IntentSender or through the
 * activity result. The game is then told kShareSuccess with that component, or kShareFail. When an
 * image URL is given, Picasso loads the image on its own threads and the plug-in caches it as a
 * JPEG, then shares it with only the link from the message.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

public class RSShareSheetManagerTest extends UnityTestCase
{
    static final String SHARE = "com.calnolin.rsplugin.RSShareSheetManager";
    /**
     * The fake chat app that every share in these tests targets.
     */
    static final ComponentName CHAT = new ComponentName("com.example.chat", "com.example.chat.Share");

    /**
     * Registers an ACTION_SEND handler for the given MIME type. When exported is false, the
     * plug-in can't start the activity directly.
     */
    private void installChatApp(String mimeType, boolean exported) throws Exception
    {
        ActivityInfo info = new ActivityInfo();
        info.packageName = CHAT.getPackageName();
        info.name = CHAT.getClassName();
        // Set to false in one test to check that a share to an activity that can't be started is
        // reported as a failure.
        info.exported = exported;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(mimeType);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(CHAT, filter);
    }

    private void share(String imgUrl)
    {
        // An empty imgUrl makes it a text-only share.
        manager().SendMessageToNative(SHARE, "kShowShareSheet",
                "{\"imgUrl\":\"" + imgUrl + "\",\"message\":\"Play with me https://ballyplay.example/join\",\"subject\":\"Join\"}");
    }

    /** The chooser the plug-in started, after the user picked the chat app in it. */
    private ShadowActivity.IntentForResult chooseChatApp() throws Exception
    {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser reports the user's pick through this IntentSender. Sending it with
        // EXTRA_CHOSEN_COMPONENT does what a tap in the chooser would do.
        IntentSender chosen = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, CHAT), null, null);
        // The broadcast from the IntentSender is delivered only once the looper runs.
        idle();
        return chooser;
    }

    /** Runs the main looper while Picasso loads on its own threads, until done. */
    private static void waitForPicasso(BooleanSupplier done) throws Exception
    {
        // Runs up to 100 rounds. Each round sleeps 20 ms of real time for Picasso's threads, then
        // advances the main looper by 100 ms so their results are delivered.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void textShareReportsTheChosenApp() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(SHARE);
        // With no app for text/plain, and with a request that has no imgUrl key, the two sends
        // together give one kShareFail.
        share("");
        manager().SendMessageToNative(SHARE, "kShowShareSheet", "{\"message\":\"no image key\"}");
        assertEquals(Collections.singletonList("kShareFail"), callbacks());

        installChatApp("text/plain", true);
        share("");
        ShadowActivity.IntentForResult chooser = chooseChatApp();
        Intent text = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me https://ballyplay.example/join", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Join", text.getStringExtra(Intent.EXTRA_SUBJECT));
        // The component picked in the chooser is reported once the chooser returns RESULT_OK.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The channel is the component's short flattened form, with its slash escaped by JSON.
        assertEquals(Collections.singletonList("kShareSuccess {\"activityChannel\":\"com.example.chat\\/.Share\"}"), callbacks());

        share("");
        // A cancelled chooser reports kShareFail.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("kShareFail"), callbacks());
    }

    @Test
    public void aChooserResultNamingTheAppStartsTheShare() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(SHARE);
        installChatApp("text/plain", true);
        share("");
        // This time the result intent itself names the component, so the plug-in starts the share
        // directly at that activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setComponent(CHAT));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CHAT, started.getComponent());
        assertEquals("Join", started.getStringExtra(Intent.EXTRA_SUBJECT));

        // The chat activity is re-registered as not exported, and the same path now ends in
        // kShareFail.
        installChatApp("text/plain", false);
        share("");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setComponent(CHAT));
        assertEquals(Arrays.asList("kShareSuccess {\"activityChannel\":\"com.example.chat\\/.Share\"}", "kShareFail"), callbacks());
    }

    @Test
    public void imageShareSendsTheCachedImageAndTheLink() throws Exception
    {
        startGame();
        // Picasso needs its content provider set up before it can build its singleton.
        Robolectric.setupContentProvider(PicassoProvider.class);
        manager().CreateNativePlugin(SHARE);
        installChatApp("image/*", true);
        File image = new File(activity.getFilesDir(), "banner.png");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        share(Uri.fromFile(image).toString());
        // The chooser starts only after the image has loaded, so the test waits for it.
        waitForPicasso(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent shared = chooseChatApp().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // With an image, only the link is taken from the message and sent as the text.
        assertEquals("https://ballyplay.example/join", shared.getStringExtra(Intent.EXTRA_TEXT));
        // The image is shared through a content URI that points at the copy saved in the cache
        // directory.
        assertEquals(Uri.parse("content://com.ralvonex.ballyplay/shared_images/share_image.jpg"), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(activity.getCacheDir(), "share_image.jpg").length() > 0);
        assertEquals(Collections.singletonList("kShareSuccess {\"activityChannel\":\"com.example.chat\\/.Share\"}"), callbacks());

        // The failed load is detected when a new line appears under the Unity log tag. The size
        // before the share is the baseline.
        int sent = ShadowLog.getLogsForTag("Unity").size();
        share(Uri.fromFile(new File(activity.getFilesDir(), "missing.png")).toString());
        waitForPicasso(() -> ShadowLog.getLogsForTag("Unity").size() > sent);
        assertEquals(Collections.singletonList("kShareFail"), callbacks());
    }

    @After
    public void forgetPicasso()
    {
        // Clears Picasso's singleton so the next test builds a new one for its own application.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }
}
