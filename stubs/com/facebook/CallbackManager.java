// Stand-in for the Facebook SDK's CallbackManager: routes an activity result to the callback
// registered for its request code. A result with an "error" extra is an error, one that is not
// RESULT_OK (or has no data) is a cancel, anything else a success.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager
{
    private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, Function<Intent, RESULT> result)
    {
        handlers.put(requestCode, (resultCode, data) -> {
            if (data != null && data.hasExtra("error"))
            {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            }
            else if (resultCode != Activity.RESULT_OK || data == null)
            {
                callback.onCancel();
            }
            else
            {
                callback.onSuccess(result.apply(data));
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
        if (handler == null)
        {
            return false;
        }
        handler.accept(resultCode, data);
        return true;
    }

    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }
}
