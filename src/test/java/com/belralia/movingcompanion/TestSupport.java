package com.belralia.movingcompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user would, under Robolectric. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Closes the app's database helper, a singleton that outlives each test's app: the next test
     * then opens its own database.
     */
    public static void closeDatabase() {
        MoveDatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** Runs the main looper until the condition holds, giving loaders and tasks time to finish. */
    public static void waitFor(BooleanSupplier condition) {
        runLooper(500, condition);
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Lets pending background work settle. */
    public static void settle() {
        runLooper(20, () -> false);
    }

    private static void runLooper(int rounds, BooleanSupplier done) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    public static void returnTo(Activity caller, Activity finished) {
        assertTrue("activity did not finish", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    /** Reads a private field, such as a screen's current action mode. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
                try {
                    java.lang.reflect.Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    if (type.getSuperclass() == null)
                        throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps a button of the dialog that shows last. */
    public static void tap(int which) {
        Dialog dialog = latestDialog();
        assertTrue("no dialog shows", dialog != null && dialog.isShowing());
        if (dialog instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    /** The text of the dialog that shows last. */
    public static String dialogText() {
        Dialog dialog = latestDialog();
        assertTrue("no dialog shows", dialog != null && dialog.isShowing());
        return visibleText(dialog.getWindow().getDecorView());
    }

    public static Dialog latestDialog() {
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /** All the text that the visible views under root show, one line each. */
    public static String visibleText(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), sb);
        }
    }
}
