/*
 * Runs the app's launcher under Robolectric from a JUnit entry point and prints what it shows.
 * start keeps the local server open for the whole run. run resolves and builds the launcher
 * activity, lets AppHost deliver the services its setup started, and prints it. print walks the
 * decor view depth first, writing the text of visible text views and every adapter item of a list.
 * With the screen property set, the matching list entry is clicked, and the activity it starts is
 * built, run and printed the same way.
 */
package com.lanrenex.deen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity as Android
 * would, with its services run by AppHost and the tracks' local server up, prints what it shows,
 * and with -Dscreen="Title" taps that entry and prints what opens.
 * Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (LocalServer server = new LocalServer()) {
            run(new AppHost());
        }
    }

    private void run(AppHost host) throws Exception {
        // This is the same query Android makes at launch: the MAIN action with the LAUNCHER
        // category, limited to this app's package, so the manifest decides which activity opens.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity launcher = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Delivers the service intents started during setup and idles the main looper before any
        // view is read.
        host.run();
        print(launcher);
        String screen = System.getProperty("screen");
        if (screen == null) {
            return;
        }
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries match by equals on the adapter item, so the title must be given exactly,
            // case included; the first match is the one clicked.
            if (screen.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent next = shadowOf(launcher).getNextStartedActivity();
                if (next == null) {
                    System.out.println("(nothing opened)");
                } else if (next.getComponent() == null) {
                    System.out.println("Opened: " + next.getAction() + " " + next.getData());
                } else {
                    Activity opened = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                    host.run();
                    print(opened);
                }
                return;
            }
        }
        System.out.println("No screen titled " + screen);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ListView) {
            // The whole list, not only the rows that fit on the screen.
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
                System.out.println("  " + ((ListView) view).getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
