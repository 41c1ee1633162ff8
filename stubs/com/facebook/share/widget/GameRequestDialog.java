// Stand-in for the Facebook SDK's GameRequestDialog. show starts an activity for a result (request
// code REQUEST_CODE, the content as extras "message", "title", "to", "data", "filters"); a RESULT_OK
// answer lists the recipients in the "to" extra (a string list).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog
{
    public static final int REQUEST_CODE = 0xface + 9;

    private final Activity activity;

    public GameRequestDialog(Activity activity)
    {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback)
    {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            List<String> to = data.getStringArrayListExtra("to");
            return new Result(to == null ? new ArrayList<>() : to);
        });
    }

    public void show(GameRequestContent content)
    {
        Intent intent = new Intent("com.facebook.share.GAME_REQUEST")
                .putExtra("message", content.getMessage())
                .putExtra("title", content.getTitle())
                .putExtra("data", content.getData())
                .putExtra("filters", String.valueOf(content.getFilters()));
        if (content.getRecipients() != null)
        {
            intent.putStringArrayListExtra("to", new ArrayList<>(content.getRecipients()));
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class Result
    {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients)
        {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients()
        {
            return requestRecipients;
        }
    }
}
