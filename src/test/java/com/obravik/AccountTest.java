/*
 * Drives the account screen through login, logout and signup against the SiteStub that AppTestCase
 * starts for each test, and checks both what the screen shows and what is kept. Each test launches
 * AccountActivity, fills its fields, clicks its buttons and then waits for the alert the app
 * shows. What is kept is checked through the user stored in the "OBRAVIK" shared preferences and
 * the favourites in DatabaseAdapter. The site side is checked through DrupalUtility and a direct
 * HTTP form post. AppTestCase resets Session.firstTimeAccount before each test, so every login
 * here is treated as the first one.
 */
package com.obravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.obravik.activities.AccountActivity;
import com.obravik.activities.CourseActivity;
import com.obravik.activities.SignupActivity;
import com.obravik.adapters.DatabaseAdapter;
import com.obravik.model.User;
import com.obravik.utils.PrefUtils;
import com.obravik.utils.drupal.DrupalUtility;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class AccountTest extends AppTestCase {

    @Test
    public void loginIsCheckedBeforeAnythingIsSent() throws Exception {
        // The three clicks pass one check at a time: an empty username is caught first, then an
        // empty password, and only then the network.
        AccountActivity account = launch();
        View loginButton = account.findViewById(R.id.loginButton);
        loginButton.performClick();
        assertEquals("Please enter a username", message(awaitAlert()));
        type(account, R.id.usernameText, "golfer");
        loginButton.performClick();
        assertEquals("Please enter a password", message(awaitAlert()));
        type(account, R.id.passwordText, "birdie");
        // With no active network the third click fails at the connectivity check, and the
        // assertion below shows that no user was stored as a result.
        shadowOf((ConnectivityManager) account.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        loginButton.performClick();
        assertEquals("Connection failed", title(awaitAlert()));
        // The preference file name must match the one the app writes, or this assertion would pass
        // even after a successful login.
        assertNull(PrefUtils.retrieveUser(account.getSharedPreferences("OBRAVIK", Context.MODE_PRIVATE)));
    }

    @Test
    public void firstLoginLeadsOnToTheCourseListAndIsKept() throws Exception {
        AccountActivity account = login("golfer", "birdie");
        assertEquals("Logged In", text(account, R.id.loggedState));
        assertEquals(View.GONE, account.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.logoutButton).getVisibility());
        assertFalse(account.findViewById(R.id.signupButton).isEnabled());
        // Only on a first login does dismissing the success alert start CourseActivity; follow
        // fails if the last started intent names any other class.
        click(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        follow(account, CourseActivity.class);

        // A second, fresh AccountActivity reads the stored user back, which shows that the login
        // outlives the screen that made it.
        AccountActivity reopened = launch();
        assertEquals("Logged In", text(reopened, R.id.loggedState));
        assertEquals("golfer", text(reopened, R.id.usernameText));
    }

    @Test
    public void wrongPasswordOrMissingSiteFails() throws Exception {
        AccountActivity account = launch();
        type(account, R.id.usernameText, "golfer");
        type(account, R.id.passwordText, "bogey");
        account.findViewById(R.id.loginButton).performClick();
        // A wrong password gives the same title that an unreachable site gives below.
        assertEquals("Login Failed", title(awaitAlert()));
        click(awaitAlert(), AlertDialog.BUTTON_POSITIVE);

        // Stopping the site makes even the correct password fail, which shows that the result
        // comes from the site's answer and not from a local check.
        site.stop();
        type(account, R.id.passwordText, "birdie");
        account.findViewById(R.id.loginButton).performClick();
        assertEquals("Login Failed", title(awaitAlert()));
        assertEquals("Not Logged In", text(account, R.id.loggedState));
    }

    @Test
    public void logoutClearsFavouritesUserAndSiteSession() throws Exception {
        AccountActivity account = login("golfer", "birdie");
        click(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        // The user is read before logout so that its session can still be tried against the site
        // afterwards.
        User user = PrefUtils.retrieveUser(account.getSharedPreferences("OBRAVIK", Context.MODE_PRIVATE));
        DatabaseAdapter db = new DatabaseAdapter(account).open();
        // A favourite is set here so that the test can check that logout removes it.
        db.updateCourseToFavourite(101L, true);
        db.close();

        account.findViewById(R.id.logoutButton).performClick();
        // Logout finishes off the main thread, so the label is polled instead of read once.
        await(() -> "Not Logged In".equals(text(account, R.id.loggedState)));
        assertEquals(View.VISIBLE, account.findViewById(R.id.loginButton).getVisibility());
        assertTrue(account.findViewById(R.id.signupButton).isEnabled());
        db.open();
        assertTrue(db.fetchFavouriteCourses().isEmpty());
        db.close();
        assertNull(PrefUtils.retrieveUser(account.getSharedPreferences("OBRAVIK", Context.MODE_PRIVATE)));
        // fail throws an AssertionError, which is an Error and not an Exception, so the catch
        // below does not swallow it; only a throwing call lets the test pass.
        try {
            DrupalUtility.getBookedTeeTimes(user);
            fail("the site session is still open");
        } catch (Exception expected) {
        }
    }

    @Test
    public void signupOpensTheSitesRegistrationPage() throws Exception {
        AccountActivity account = launch();
        account.findViewById(R.id.signupButton).performClick();
        SignupActivity signup = follow(account, SignupActivity.class);
        // The sign-up screen loads the site's registration URL into its WebView, and the shadow
        // reports that last loaded URL.
        String page = shadowOf((WebView) signup.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(site.url() + "/user/register", page);

        // The form is posted straight to that URL instead of through the WebView; setDoOutput
        // makes the request a POST.
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // a password outside Latin-1 reaches the site unchanged
            out.write(("name=newbie&pass=" + URLEncoder.encode("orzeł", "UTF-8")).getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes the Scanner return the whole response body as one token.
        assertTrue(new Scanner(form.getInputStream()).useDelimiter("\\A").next().contains("Account created"));
        // A later login with the same non-ASCII password shows that the account was stored with
        // it.
        login("newbie", "orzeł");
    }
}
