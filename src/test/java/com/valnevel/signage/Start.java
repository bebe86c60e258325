/*
 * Resolves the launcher activity from the package manager's launch intent, builds it through
 * resume with Robolectric and prints its class name. It then walks the content view tree depth
 * first and prints each view that has an id, in tree order.
 */
package com.valnevel.signage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does (mvn -q test -Dtest=Start) and prints what its first screen
 * shows: each view's id name and text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println(screen.getName());
        print(activity.findViewById(android.R.id.content));
    }

    private void print(View view) {
        // Views without an id have no resource entry name, so they are skipped, as is the content
        // root itself; their children are still visited.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            // The TextView check also covers subclasses such as buttons and edit fields.
            String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
