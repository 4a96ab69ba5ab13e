/*
 * Stand-in for the publisher's wrapper library, which no registry serves: FrameworkApplication
 * extends this Application class and calls nothing else of it.
 */
package com.buongiorno.wrapper;

import android.app.Application;

public class MainApplication extends Application
{
}
