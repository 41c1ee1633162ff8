/*
 * Hosts the Unity player and relays its lifecycle to the shared plugin manager. The manager sees
 * results and stop before the base class does, but destroy only after the base class has run.
 */
package com.calnolin.rsjavalib;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.calnolin.rsnativeuiplugin.NativeUIBridge;
import com.calnolin.rsplugin.RSPluginManager;

public class RSActivity extends MessagingUnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set after super.onCreate, which builds mUnityPlayer; NativeUIBridge later walks this
		// player's view tree for SurfaceViews.
		NativeUIBridge.player = mUnityPlayer;

		RSPluginManager.getInstance().onCreateActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		RSPluginManager.getInstance().onActivityResult(requestCode, resultCode, data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop()
	{
		RSPluginManager.getInstance().OnStop();

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		RSPluginManager.getInstance().onDestroyActivity();
	}
}
