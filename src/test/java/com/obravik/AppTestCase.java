package com.obravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obravik.activities.AccountActivity;
import com.obravik.site.SiteStub;
import com.obravik.utils.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh site stand-in, with the app's process state as at its start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected SiteStub site;

    @Before
    public void startSite() throws Exception {
        site = SiteStub.start();
        Session.firstTimeAccount = true;
        Session.userLatitude = 0;
        Session.userLongitude = 0;
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The alert that is shown once no progress dialog is left. */
    protected static AlertDialog awaitAlert() throws InterruptedException {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The view under root that shows this text, such as a button without an id. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the activity that the given one started last, checking that it is of that class. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static AccountActivity launch() {
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    /** Logs in on the account screen and waits for "Login Successful". */
    protected static AccountActivity login(String username, String password) throws InterruptedException {
        AccountActivity account = launch();
        type(account, R.id.usernameText, username);
        type(account, R.id.passwordText, password);
        account.findViewById(R.id.loginButton).performClick();
        assertEquals("Login Successful", title(awaitAlert()));
        return account;
    }
}
