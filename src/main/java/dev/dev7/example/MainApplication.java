package dev.dev7.example;

import android.app.Activity;
import android.app.Application;

/**
 * The app's Application class; ParentActivity keeps the most recently started screen here.
 */
public class MainApplication extends Application {

    public static Activity recentActivity;
}
