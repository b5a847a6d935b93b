/*
 * Opens ControllerTest once with storage mounted and prints the text views of its content tree,
 * two spaces deeper per level, with [x] or [ ] after those that are also checkable, such as
 * switches and check boxes.
 */
package com.lannero.gtcontrollertestapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: opens ControllerTest as Android would, with the stand-in service, and prints its screen.
 * Run by `mvn -q test -Dtest=Launch`; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ControllerTest activity = Robolectric.buildActivity(ControllerTest.class).setup().get();
        // Lets the service's answers reach the screen before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView) {
            String line = indent + ((TextView) view).getText();
            if (view instanceof Checkable) {
                line += ((Checkable) view).isChecked() ? " [x]" : " [ ]";
            }
            System.out.println(line);
        }
        // A ViewGroup is walked in child order, so the printout follows the layout from top to
        // bottom.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
