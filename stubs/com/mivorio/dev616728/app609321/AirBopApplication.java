package com.mivorio.dev616728.app609321;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application base. The service itself is
 * not part of this build: this base only lets the application start as a plain one.
 */
public class AirBopApplication extends Application {
}
