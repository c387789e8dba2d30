/*
 * Prints, for a person to read, the first screen a launcher start reaches: the local server's
 * address, then the screen's class and every visible text on it.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not one of the tests (`mvn -q test -Dtest=Start`): Robolectric is the app's
 * host here. It runs the local server from stubs/ with its data file, points the app at it,
 * launches SplashActivity as Android's launcher would, follows the activity that it opens and
 * prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Local server: " + AppTestBase.server().url());
        // follow moves from the splash screen to the activity it opens, and that activity is what
        // gets printed.
        Activity screen = AppTestBase.follow(Robolectric.buildActivity(SplashActivity.class, AppTestBase.launcher()).setup().get());
        System.out.println("Holiscope shows " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, together with all
     * its children. Each TextView, EditText included, prints its resource name when it has an id,
     * its text and any hint. A view that is neither a TextView nor a ViewGroup prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            String hint = view instanceof EditText && text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : "";
            System.out.println("  " + view.getClass().getSimpleName() + id + ": \"" + text.getText() + "\"" + hint);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
