/*
 * Tests the tee-time screen for one course. It checks the header details, the paging through a
 * seven-day window, how a tap on a slot is handled while logged out and again after a login, the
 * error alerts, and the detail, map and call screens reached from it. The static helpers open,
 * loaded and page are shared with BookingTest. open launches the account screen and then builds
 * CourseTimesActivity with the course id under the "courseIdKey" extra. loaded waits for the list
 * adapter that is set once the times arrive.
 */
package com.obravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.obravik.activities.AccountActivity;
import com.obravik.activities.BookActivity;
import com.obravik.activities.CourseDetailActivity;
import com.obravik.activities.CourseMapActivity;
import com.obravik.activities.CourseTimesActivity;
import com.obravik.model.TeeTime;
import com.obravik.utils.DateUtils;
import com.obravik.utils.MyItemizedOverlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

public class CourseTimesTest extends AppTestCase {

    /** Opens the course's tee times as the course list does, once the launcher made the database. */
    static CourseTimesActivity open(long courseId) {
        // The AccountActivity returned by launch is not used; only the fact that it started
        // matters here.
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseTimesActivity.class);
        // The key must match the one CourseTimesActivity reads, or the screen would not know which
        // course to show.
        intent.putExtra("courseIdKey", courseId);
        return Robolectric.buildActivity(CourseTimesActivity.class, intent).setup().get();
    }

    static CourseTimesActivity loaded(long courseId) throws InterruptedException {
        CourseTimesActivity times = open(courseId);
        // The adapter stays null until the tee times have loaded.
        await(() -> times.getListAdapter() != null);
        return times;
    }

    /** Taps a paging button a second after the last tap, as quicker taps are ignored. */
    static void page(CourseTimesActivity times, int id) throws InterruptedException {
        // 1001 ms puts the tap just past one second after the previous one.
        Thread.sleep(1001);
        times.findViewById(id).performClick();
    }

    @Test
    public void showsTheCourseAndPagesThroughTheDays() throws Exception {
        CourseTimesActivity times = loaded(101L);
        assertEquals("Cedar Ridge Golf Club", text(times, R.id.timesCourseDetailName));
        assertEquals("1200 Ridge Road", text(times, R.id.timesAddressOne));
        assertEquals("Asheville, NC 28801", text(times, R.id.timesAddressTwo));
        assertEquals("(828) 555-0142", text(times, R.id.timesPhone));
        assertEquals(DateUtils.dateToDay(new Date()), text(times, R.id.timesMainDate));
        ListAdapter today = times.getListAdapter();
        Date previous = new Date();
        // Because previous starts at the current time, every time on today's page must be later
        // than now and later than the row before it.
        for (int i = 0; i < today.getCount(); i++) {
            Date date = ((TeeTime) today.getItem(i)).date;
            assertTrue(date.after(previous));
            previous = date;
        }
        // On the first day the previous-page button is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, times.findViewById(R.id.prevPage).getVisibility());
        assertEquals(View.VISIBLE, times.findViewById(R.id.nextPage).getVisibility());

        Calendar day = Calendar.getInstance();
        // Six taps, for i from 1 to 6, reach the seventh day, where the next-page button is
        // hidden.
        for (int i = 1; i < 7; i++) {
            page(times, R.id.nextPage);
            day.add(Calendar.DATE, 1);
            assertEquals(DateUtils.dateToDay(day.getTime()), text(times, R.id.timesMainDate));
            // 07:00 to 16:00 every 30 minutes
            assertEquals(19, times.getListAdapter().getCount());
            assertEquals(View.VISIBLE, times.findViewById(R.id.prevPage).getVisibility());
        }
        assertEquals(View.INVISIBLE, times.findViewById(R.id.nextPage).getVisibility());
        ListAdapter lastDay = times.getListAdapter();
        // Without a login, a tap on a slot only raises the login alert.
        shadowOf(times.getListView()).performItemClick(0);
        click(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        // Handing result 33 back as if from the account screen makes the list reload, which gives
        // it a new adapter.
        shadowOf(times).receiveResult(new Intent(times, AccountActivity.class), 33, new Intent());
        await(() -> times.getListAdapter() != lastDay);
        // assertNotEquals accepts either INVISIBLE or GONE for the next-page button.
        assertNotEquals(View.VISIBLE, times.findViewById(R.id.nextPage).getVisibility());
        View row = times.getListAdapter().getView(0, null, times.getListView());
        // The first slot is at 07:00, costs 45.00 and is open to any player count from 1 to 4.
        assertEquals("07:00 AM", ((android.widget.TextView) row.findViewById(R.id.teetimeDate)).getText().toString());
        assertEquals("$45.00", ((android.widget.TextView) row.findViewById(R.id.cost)).getText().toString());
        assertEquals("Players: 1 2 3 4", ((android.widget.TextView) row.findViewById(R.id.playerNumber)).getText().toString());

        // Paging back from the last day shows the next-page button again.
        page(times, R.id.prevPage);
        day.add(Calendar.DATE, -1);
        assertEquals(DateUtils.dateToDay(day.getTime()), text(times, R.id.timesMainDate));
        assertEquals(View.VISIBLE, times.findViewById(R.id.nextPage).getVisibility());
    }

    @Test
    public void saysWhenTheSiteOrTheNetworkIsMissing() throws Exception {
        // A stopped site gives a message about the tee times; a missing network, checked below,
        // gives a different alert with a title instead.
        site.stop();
        open(101L);
        assertEquals("Could not load tee times.", message(awaitAlert()));

        Context app = RuntimeEnvironment.getApplication();
        // The network is removed on the application's ConnectivityManager, so every activity
        // opened after this sees no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(101L);
        assertEquals("Connection failed", title(awaitAlert()));
    }

    @Test
    public void bookingATimeNeedsALogin() throws Exception {
        CourseTimesActivity times = loaded(101L);
        // The test pages to tomorrow, so the tapped slot is one of that day's 19.
        page(times, R.id.nextPage);
        shadowOf(times.getListView()).performItemClick(0);
        AlertDialog ask = awaitAlert();
        assertEquals("Access not allowed", title(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        follow(times, AccountActivity.class);

        // The login happens in a separate AccountActivity, and the stored user is then seen by the
        // times screen once it gets the result.
        login("golfer", "birdie");
        shadowOf(times).receiveResult(new Intent(times, AccountActivity.class), 33, new Intent());
        // The reload keeps the current day, so the wait is for tomorrow's full 19 rows.
        await(() -> times.getListAdapter().getCount() == 19);
        shadowOf(times.getListView()).performItemClick(0);
        BookActivity book = follow(times, BookActivity.class);
        // The chosen TeeTime travels to BookActivity as a Serializable extra under "teeTimeParam".
        TeeTime chosen = (TeeTime) book.getIntent().getSerializableExtra("teeTimeParam");
        assertEquals("Cedar Ridge Golf Club", chosen.courseName);
    }

    @Test
    public void detailMapAndCall() throws Exception {
        CourseTimesActivity times = loaded(101L);
        times.findViewById(R.id.timesCourseDetailName).performClick();
        CourseDetailActivity detail = follow(times, CourseDetailActivity.class);
        assertEquals("Cedar Ridge Golf Club", text(detail, R.id.courseDetailName));
        // The detail screen spells out the state in full, while the times screen abbreviates it.
        assertEquals("Asheville, North Carolina 28801", text(detail, R.id.addressTwo));
        assertEquals("not available", text(detail, R.id.courseDetailDistance));
        WebView description = (WebView) detail.findViewById(R.id.courseDescription);
        // The description is loaded into the WebView as data and not from a URL, so the data
        // string is what gets checked.
        assertTrue(shadowOf(description).getLastLoadData().data.contains("Blue Ridge"));

        withText(detail.getWindow().getDecorView(), "Map it").performClick();
        MapView map = (MapView) follow(detail, CourseMapActivity.class).findViewById(R.id.mapview);
        // The map opens at zoom 17, centred on the course; 35.5951 × 1E6 is cast to the int
        // 35595100 in microdegrees.
        assertEquals(17, map.getZoomLevel());
        assertEquals((int) (35.5951 * 1E6), map.getMapCenter().getLatitudeE6());
        assertEquals(1, map.getOverlays().size());
        // The single overlay holds one pin, titled with the course name, whose longitude of
        // -82.5515 becomes -82551500 in microdegrees.
        OverlayItem pin = ((MyItemizedOverlay) map.getOverlays().get(0)).getItem(0);
        assertEquals("Cedar Ridge Golf Club", pin.getTitle());
        assertEquals((int) (-82.5515 * 1E6), pin.getPoint().getLongitudeE6());

        // A tap on the phone number asks first, and only the positive button starts the call.
        detail.findViewById(R.id.phone).performClick();
        AlertDialog confirm = awaitAlert();
        assertEquals("Call course?", message(confirm));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries the phone number, as shown, as the scheme-specific part of its
        // data.
        assertEquals("(828) 555-0142", call.getData().getSchemeSpecificPart());

        // The Locate button on the times screen opens the map directly, without going through the
        // detail screen.
        withText(times.getWindow().getDecorView(), "Locate").performClick();
        follow(times, CourseMapActivity.class);
    }
}
