package com.calnolin.rsplugin;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that shows the system share chooser for text or an image, then reports the chosen app
 * back through native callbacks.
 */
public class RSShareSheetManager extends RSPlugin
{
    String kRSShareSheetManager = "RSShareSheetManager";
    String kRSS_Native_ShowShareSheet = "kShowShareSheet";
    String kRSS_Native_ShareSuccess = "kShareSuccess";
    String kRSS_Native_ShareFailed = "kShareFail";

    @Override
    public void InvokeNativeMethod(String method, String strData)
    {
        // Expects JSON with imgUrl, message and subject. A missing key throws JSONException, which
        // is logged, and nothing is shown.
        try {
            // message from the native code
            if (method.equals(kRSS_Native_ShowShareSheet)) {
                JSONObject jObject = new JSONObject(strData);
                String imgURL = jObject.getString("imgUrl");
                String message = jObject.getString("message");
                String subject = jObject.getString("subject");

                // if there is an image url, lets load that image
                if (imgURL.length() > 0) {

                    // Asynchronous: the chooser appears only after Picasso finishes loading the
                    // image.
                    ShowShareActionSheetWithImage(message, subject, imgURL);

                } else {

                    ShowShareActionSheet(message, subject);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    // send the data to the native
    @Override
    public String FetchDataFromNative(String key, String data){
        return "";
    }

    // Do nothing
    @Override
    public void init(){};

    @Override
    public void Destroy(){};

    /**
     * Static, so it is shared by all instances. Set when a chooser is shown and cleared on its
     * result, so results with the same request code from other activities are ignored.
     */
    static public boolean shareLinkActive = false;

    // the share intent last shown in the chooser
    private Intent lastShareIntent = null;

    /**
     * Only exported activities of other apps can be started. An unknown component counts as not
     * exported.
     */
    private boolean isExportedActivity(ComponentName component) {
        try {
            ActivityInfo info = UnityPlayer.currentActivity.getPackageManager().getActivityInfo(component, 0);
            return info != null && info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        if (requestCode == REQUEST_CODE_SHARE_SHEET) {
            // A missing or empty component in the returned intent means nothing was chosen.
            if (returnedIntent != null && returnedIntent.getComponent() != null
                    && !TextUtils.isEmpty(returnedIntent.getComponent().flattenToShortString())) {

                if (shareLinkActive == true){
                    // report the chosen component, then start the share intent with it
                    ComponentName chosen = returnedIntent.getComponent();
                    if (lastShareIntent != null && isExportedActivity(chosen)) {
                        // Copies the last share intent so its type and extras go to the chosen
                        // app.
                        Intent chosenIntent = new Intent(lastShareIntent);
                        chosenIntent.setComponent(chosen);
                        ShareSuccess(chosen.flattenToShortString());
                        UnityPlayer.currentActivity.startActivity(chosenIntent);
                    } else {
                        ShareFail();
                    }
                }
            }
            else
            {
                // no link was shared
                if (shareLinkActive == true){
                    ShareFail();
                }
            }

            // Cleared on every path, so a later result with code 1 is not taken as a share.
            shareLinkActive = false;
        };
    };

    // constants
    int REQUEST_CODE_SHARE_SHEET = 1;

    /**
     * Plain-text share. Reports failure at once when no app handles text/plain.
     */
    public void ShowShareActionSheet(String message, String subject)
    {
        // for share sheet
        final List<Intent> targetedShareIntents = new ArrayList<Intent>();

        // Craft the share sheet.
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        //
        // Lets get all available apps (activities) for the share intent above
        List<ResolveInfo> resInfo = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(shareIntent, 0);

        // if any activity can handle it lets continue
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);

                // add the new sharing task
                targetedShare.setType("text/plain");
                // Targeted intents carry only type and package, no text extras.
                targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                targetedShareIntents.add(targetedShare);
            }
        }else{
            ShareFail();
            return;
        }

        // then lets get the activity image selector
        final Intent chooserIntent = new Intent();
        chooserIntent.setAction("android.intent.action.PICK_ACTIVITY");
        // show all default activities, there could be some options that don't help with sharing themselves, because they're not related
        chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);

        // send the intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray());


        // if the activity finished and got a result, this boolean is used to confirm to onActivityResult
        // that we're waiting for it. We don't check here because there is no guarantee it will get a response.
        // This is used in the onActivityResult method to help ignore other activity returns.
        shareLinkActive = true;

        // The pluginName extra tells the receiver which plugin to route to.
        Intent receiver = new Intent(UnityPlayer.currentActivity, ApplicationSelectorReceiver.class);
        receiver.putExtra("pluginName", this.pluginName);

        // make the pending intent with the address of the receiver to get callbacks
        // for new sdk we need to add the mutable flag
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare its mutability. Mutable lets the system add the
        // chosen component.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            flag = flag | PendingIntent.FLAG_MUTABLE;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, receiver, flag);
        // lets get our activity
        lastShareIntent = shareIntent;
        // The IntentSender makes the system broadcast the chosen component to the receiver.
        Intent customIntent = Intent.createChooser(shareIntent, null,pendingIntent.getIntentSender());

        // show the chooser so we can get the result
        UnityPlayer.currentActivity.startActivityForResult(customIntent, REQUEST_CODE_SHARE_SHEET);
    }

    /**
     * Returns only the first web URL found in the text, or the input unchanged when there is none.
     */
    String FindURLInString(String text) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            text = text.substring(matcher.start(), matcher.end());
        }
        return text;
    }

    /**
     * Runs on Picasso success. The shared text is reduced to the URL it contains.
     */
    public void onShareBitmapLoaded(Bitmap bitmap)
    {
        // for share sheet
        final List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // Null when writing the file fails; the share then fails, as it has no image to attach.
        Uri imageUri = getUriForCachedBitmap(bitmap);
        if (imageUri == null) {
            ShareFail();
            return;
        }

        // Craft the share sheet.
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // A broad type so apps that accept either text or images are matched.
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, FindURLInString(shareMessage));
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        // Lets the receiving app read the FileProvider uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> resInfo = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(shareIntent, 0);

        // if any activity can handle it lets continue
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);

                // add the new sharing task
                targetedShare.setType("image/*");
                targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                targetedShareIntents.add(targetedShare);
            }
        }else{
            // Fails at once when no app can handle the share, as the text share does.
            ShareFail();
            return;
        }

        // then lets get the activity image selector
        final Intent chooserIntent = new Intent();
        chooserIntent.setAction("android.intent.action.PICK_ACTIVITY");
        // show all default activities, there could be some options that don't help with sharing themselves, because they're not related
        chooserIntent.putExtra(Intent.EXTRA_INTENT,  shareIntent);

        // send the intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray());

        // if the activity finished and got a result, this boolean is used to confirm to onActivityResult
        // that we're waiting for it. We don't check here because there is no guarantee it will get a response.
        // This is used in the onActivityResult method to help ignore other activity returns.
        shareLinkActive = true;

        Intent receiver = new Intent(UnityPlayer.currentActivity, ApplicationSelectorReceiver.class);
        receiver.putExtra("pluginName", this.pluginName);
        // for new sdk we need to add the mutable flag
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
           flag = flag | PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, receiver, flag);

        // lets get our activity
        lastShareIntent = shareIntent;
        Intent customIntent = Intent.createChooser(shareIntent, null,pendingIntent.getIntentSender());

        // show the chooser so we can get the result
        UnityPlayer.currentActivity.startActivityForResult(customIntent, REQUEST_CODE_SHARE_SHEET);
    }

    // writes the bitmap to the cache dir and returns a shareable uri for it
    public Uri getUriForCachedBitmap(Bitmap bitmap){
        Uri bmpUri = null;
        try {
            Context context = UnityPlayer.currentActivity;
            // Fixed name, so each share overwrites the previous image.
            File file =  new File(context.getCacheDir(), "share_image.jpg");
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // The authority is the package name. It must match a FileProvider declared with that
            // authority whose paths cover the cache dir, or this throws.
            bmpUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        } catch (IOException e) {
        }
        return bmpUri;
    }

    public String shareMessage = "";
    public String shareSubject = "";

    /**
     * Text is stored for the async callback. A second call before loading finishes overwrites it.
     */
    public void ShowShareActionSheetWithImage(String message, String subject, String url){
        shareMessage = message;
        shareSubject = subject;

        // load the image as a bitmap, then share it
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // Picasso's into() must be called on the main thread.
            Picasso.get().load(url).into(target);
        });
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to targets.
     */
    public Target target = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {onShareBitmapLoaded(bitmap);}

        // A load failure is reported as ShareFail; shareLinkActive is unchanged.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) { ShareFail(); }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    // share success, only state the channel here
    public void ShareSuccess(String activityChannel)
    {
        // Payload shape is {"activityChannel": component short name}.
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("activityChannel", activityChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        InvokeNativeCallback(kRSS_Native_ShareSuccess, jObject);
    };

    // share failed
    public void ShareFail()
    {
        // Sent with no payload.
        InvokeNativeCallback(kRSS_Native_ShareFailed);
    };
}
