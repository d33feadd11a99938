package com.prilaren.nineties;

import android.app.Application;

/**
 * The application's base class.
 */
public class MyApplication extends Application {
}
