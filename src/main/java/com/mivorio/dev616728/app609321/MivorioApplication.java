/*
 * Application subclass that installs MultiDex during base-context attachment. On creation it
 * caches the resources and application context in statics and runs StartupTasks between creating
 * two singletons.
 */
package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	static private Resources resources;
	private static Context appContext;
	private a sdkHelper;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run here, before onCreate, so that classes in secondary dex files can load.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sdkHelper = a.a;
		resources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so they are created at startup.
		CoreSingleton coreInstance = CoreSingleton.Holder.INSTANCE;
		StartupTasks.run();
		ServiceSingleton serviceInstance = ServiceSingleton.Holder.INSTANCE;
	}

}
