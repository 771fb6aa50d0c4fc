/*
 * Covers booking a tee time from end to end: from the loaded times list of course 102, through
 * BookActivity's form and confirmation, to the MyTeeTimesActivity list and cancelling there.
 * Availability is read back from the TeeTime flags of the times list, which reloads whenever it is
 * handed a result. Reloads are detected by reference, because a reload puts new TeeTime objects
 * into the adapter. The tests use CourseTimesTest's static helpers to open and page the list, and
 * AppTestCase's login to store a user first where a test needs one.
 */
package com.obravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obravik.activities.AccountActivity;
import com.obravik.activities.BookActivity;
import com.obravik.activities.CourseTimesActivity;
import com.obravik.activities.MyTeeTimesActivity;
import com.obravik.model.TeeTime;
import com.obravik.utils.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BookingTest extends AppTestCase {

    /** Logs in, then opens the first tee time of tomorrow at Lakeside Links, four places a time. */
    private BookActivity bookTomorrow(CourseTimesActivity times) throws Exception {
        // One tap on next page moves to the following day, so the booked row is always the first
        // slot of tomorrow.
        CourseTimesTest.page(times, R.id.nextPage);
        // With a stored user, a tap on a row starts BookActivity; without one, the times screen
        // asks the user to log in.
        shadowOf(times.getListView()).performItemClick(0);
        return follow(times, BookActivity.class);
    }

    /**
     * This reads the adapter that is current at the moment of the call, so after a reload it
     * returns a different object.
     */
    private static TeeTime firstTime(CourseTimesActivity times) {
        return (TeeTime) times.getListAdapter().getItem(0);
    }

    @Test
    public void bookShowsTheConfirmationAndMyTeeTimesCancelsIt() throws Exception {
        login("golfer", "birdie");
        CourseTimesActivity times = CourseTimesTest.loaded(102L);
        BookActivity book = bookTomorrow(times);
        // This reference is kept both to notice the reload after booking and to build the expected
        // date text of the booked row.
        TeeTime teeTime = firstTime(times);
        assertEquals("Lakeside Links", text(book, R.id.bookCourseName));
        assertEquals("golfer", text(book, R.id.bookUserName));
        assertEquals("$38.50", text(book, R.id.bookPrice));
        Spinner players = (Spinner) book.findViewById(R.id.playerSelector);
        // The spinner offers one entry per place that is free, and all four places of this slot
        // are free.
        assertEquals(4, players.getCount());
        // Selection 1 is the second entry, which books two players; the my-tee-times row shows "2"
        // below.
        players.setSelection(1);
        type(book, R.id.bookCreditCard, "4111111111111111");
        // The Book button has no id, so it is found by its text.
        withText(book.getWindow().getDecorView(), "Book").performClick();
        AlertDialog confirmed = awaitAlert();
        assertTrue(message(confirmed).startsWith("Confirmation number: OB"));
        click(confirmed, AlertDialog.BUTTON_POSITIVE);
        assertTrue(book.isFinishing());
        // The activity finishes with result code 33, and the same code is handed to the times
        // screen just below.
        assertEquals(33, shadowOf(book).getResultCode());

        // receiveResult acts as if BookActivity returned to the times screen, which then reloads
        // its list.
        shadowOf(times).receiveResult(new Intent(times, BookActivity.class), 33, new Intent());
        await(() -> firstTime(times) != teeTime);
        // Booking two of the four places leaves the slot open for a two-player booking but not for
        // three.
        assertTrue(firstTime(times).twoPlayers);
        assertFalse(firstTime(times).threePlayers);

        MyTeeTimesActivity mine = Robolectric.buildActivity(MyTeeTimesActivity.class).setup().get();
        // The adapter stays null until the booked times have loaded.
        await(() -> mine.getListAdapter() != null);
        ListAdapter booked = mine.getListAdapter();
        assertEquals(1, booked.getCount());
        // A null convertView makes the adapter build a fresh row for this position.
        View row = booked.getView(0, null, mine.getListView());
        assertEquals("Lakeside Links", ((TextView) row.findViewById(R.id.myCourseName)).getText().toString());
        assertEquals(DateUtils.dateToStringFormatted(teeTime.date, "M/dd/yyyy hh:mm a"),
                ((TextView) row.findViewById(R.id.myCourseDate)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.myPlayerNumber)).getText().toString());

        row.findViewById(R.id.cancelButton).performClick();
        // Cancelling asks first, and the positive button confirms it.
        click(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        // The cancel reloads the list, which gives it a new adapter; the reference taken earlier
        // shows when that has happened.
        await(() -> mine.getListAdapter() != booked);
        assertEquals(0, mine.getListAdapter().getCount());
        shadowOf(times).receiveResult(new Intent(times, BookActivity.class), 33, new Intent());
        // This is read before the wait, so the wait is for this second reload and not for the one
        // before it.
        TeeTime reloaded = firstTime(times);
        await(() -> firstTime(times) != reloaded);
        // After the cancel, all four places of the slot are free again.
        assertTrue(firstTime(times).fourPlayers);
    }

    @Test
    public void aBadCardIsRefusedBeforeAnythingIsSentAndAFailedBookingSaysSo() throws Exception {
        login("golfer", "birdie");
        BookActivity book = bookTomorrow(CourseTimesTest.loaded(102L));
        // This number differs from the accepted one only in its last digit.
        type(book, R.id.bookCreditCard, "4111111111111112");
        withText(book.getWindow().getDecorView(), "Book").performClick();
        // The refusal is read at once, without waiting, and it must not be a progress dialog;
        // together these show that the card was rejected before any request started.
        Dialog refused = ShadowDialog.getLatestDialog();
        assertFalse(refused instanceof ProgressDialog);
        assertEquals("Please enter a valid card number", message((AlertDialog) refused));

        // With the site stopped, a valid card gets as far as the request, which then fails.
        site.stop();
        type(book, R.id.bookCreditCard, "4111111111111111");
        withText(book.getWindow().getDecorView(), "Book").performClick();
        assertEquals("Booking Failed", title(awaitAlert()));
        // After a failed booking the activity stays open, so the user can try again.
        assertFalse(book.isFinishing());
    }

    @Test
    public void myTeeTimesAsksToLogIn() throws Exception {
        // No login happens in this test, so MyTeeTimesActivity finds no stored user.
        launch();
        MyTeeTimesActivity mine = Robolectric.buildActivity(MyTeeTimesActivity.class).setup().get();
        AlertDialog ask = awaitAlert();
        assertEquals("Access not allowed", title(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        // The positive button of the alert sends the user to the account screen.
        follow(mine, AccountActivity.class);
    }
}
