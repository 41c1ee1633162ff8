package com.calnolin.rsplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the app chosen in the share chooser (the IntentSender that RSShareSheetManager hands to
 * Intent.createChooser) and reports it to the plugin named in the "pluginName" extra. The share is
 * then no longer active, so the chooser's activity result sends no ShareFail.
 */
public class ApplicationSelectorReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        RSPlugin plugin = RSPluginManager.getInstance().GetPlugin(intent.getStringExtra("pluginName"));
        if (component != null && plugin instanceof RSShareSheetManager && RSShareSheetManager.shareLinkActive)
        {
            RSShareSheetManager.shareLinkActive = false;
            ((RSShareSheetManager) plugin).ShareSuccess(component.flattenToShortString());
        }
    }
}
