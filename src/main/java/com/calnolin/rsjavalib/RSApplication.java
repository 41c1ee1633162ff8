/*
 * Registers the application with the plugin manager before the base onCreate, initialises the
 * AppsFlyer helper, then tells the manager that initialisation is done.
 */
package com.calnolin.rsjavalib;

import android.app.Application;

import com.calnolin.rsplugin.RSAppsFlyerManager;
import com.calnolin.rsplugin.RSPluginManager;

public class RSApplication extends Application
{

	@Override
	public void onCreate()
	{
		RSPluginManager.getInstance().onCreateApplication(this);
		super.onCreate();

		RSAppsFlyerManager.InitialiseAppsFlyer(getApplicationContext());

		RSPluginManager.getInstance().onInitialiseApplication(this);

	}
}
