/*
 * Exercises the course list. It checks the rows, the distance shown once a location fix arrives,
 * the text search, the favourite stars and the all-or-favourites toggle, and the navigation to the
 * times and my-tee-times screens. It also checks the image loading and the refresh that brings the
 * local database and saved images in line with the site. Rows are read by asking the adapter for a
 * fresh view at each position, so every check sees the adapter's current data. refreshed() opens a
 * CourseActivity and waits until no thread is inside CourseActivity's run method, then runs the
 * main looper so that any results posted back are applied.
 */
package com.obravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obravik.activities.CourseActivity;
import com.obravik.activities.CourseTimesActivity;
import com.obravik.activities.MyTeeTimesActivity;
import com.obravik.adapters.DatabaseAdapter;
import com.obravik.model.Course;
import com.obravik.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class CourseListTest extends AppTestCase {

    /**
     * A null convertView builds a new row on every call, so a row fetched before a click does not
     * reflect the click; callers fetch the row again afterwards.
     */
    private static View row(CourseActivity courses, int position) {
        ListView list = courses.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(CourseActivity courses, int position, int id) {
        return ((TextView) row(courses, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsSearchesStarsAndOpensCourses() throws Exception {
        Activity account = login("golfer", "birdie");
        click(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        CourseActivity courses = follow(account, CourseActivity.class);
        ListAdapter adapter = courses.getListAdapter();
        // After the first login, the list holds the four courses the site provides.
        assertEquals(4, adapter.getCount());
        assertEquals("Cedar Ridge Golf Club", rowText(courses, 0, R.id.courseName));
        assertEquals("Asheville, NC", rowText(courses, 0, R.id.courseAddress));
        // With no location fix yet, the distance column shows "not available".
        assertEquals("not available", rowText(courses, 0, R.id.courseDistance));

        LocationManager locations = (LocationManager) courses.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5951);
        here.setLongitude(-82.6515);
        // simulateLocation delivers the fix to the registered listeners, and idling the main
        // looper applies the update to the list.
        shadowOf(locations).simulateLocation(here);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The fix lies 0.1 degrees of longitude west of course 101, which is at 35.5951, -82.5515.
        // At latitude 35.6 that is about 0.1 × 69.17 × cos 35.6°, or 5.62 miles, shown as 5.6.
        assertEquals("5.6 Miles", rowText(courses, 0, R.id.courseDistance));

        // The upper-case query still matches, so the search ignores case.
        type(courses, R.id.searchCourses, "LAKE");
        assertEquals(1, courses.getListAdapter().getCount());
        assertEquals("Lakeside Links", rowText(courses, 0, R.id.courseName));
        // The search is cleared so that the row positions below refer to the full list.
        type(courses, R.id.searchCourses, "");

        // Starring the third row and then switching to favourites leaves just that one course.
        row(courses, 2).findViewById(R.id.star).performClick();
        courses.findViewById(R.id.toggleButtonFavourite).performClick();
        assertEquals(1, courses.getListAdapter().getCount());
        assertEquals("Desert Palms Golf Course", rowText(courses, 0, R.id.courseName));
        // The search still works inside the favourites view: this near miss finds nothing, while
        // the next query finds the starred course.
        type(courses, R.id.searchCourses, "cactus");
        assertEquals(0, courses.getListAdapter().getCount());
        type(courses, R.id.searchCourses, "cacti");
        assertEquals(1, courses.getListAdapter().getCount());
        // Unstarring a course while favourites are shown removes it from the list at once.
        row(courses, 0).findViewById(R.id.star).performClick();
        assertEquals(0, courses.getListAdapter().getCount());
        // Switching back to all courses keeps the search text, so only the one matching course
        // shows.
        courses.findViewById(R.id.toggleButtonAll).performClick();
        assertEquals(1, courses.getListAdapter().getCount());

        type(courses, R.id.searchCourses, "");
        // With the search cleared, position 1 is the second course, and tapping it opens that
        // course's tee times.
        shadowOf(courses.getListView()).performItemClick(1);
        CourseTimesActivity times = follow(courses, CourseTimesActivity.class);
        assertEquals("Lakeside Links", text(times, R.id.timesCourseDetailName));

        // This button has no id either, so it is found by its text; since the user is logged in,
        // it opens the screen directly.
        withText(courses.getWindow().getDecorView(), "My Tee Times").performClick();
        follow(courses, MyTeeTimesActivity.class);
    }

    @Test
    public void starAndThumbnailFollowTheCourse() throws Exception {
        // The account screen is set up first, with no login, before the course list opens.
        launch();
        CourseActivity courses = Robolectric.buildActivity(CourseActivity.class).setup().get();
        // Each new row asks the list's image loader again, until the refresh has saved the site's
        // 48-pixel thumbnail in place of the 64-pixel placeholder.
        await(() -> ((BitmapDrawable) ((ImageView) row(courses, 1).findViewById(R.id.courseImage)).getDrawable())
                .getBitmap().getWidth() == 48);

        // The star is clicked and its row is fetched again, because the old row view keeps its old
        // image.
        ImageView star = (ImageView) row(courses, 0).findViewById(R.id.star);
        star.performClick();
        ImageView starred = (ImageView) row(courses, 0).findViewById(R.id.star);
        // Different images have different constant states, so this shows that the star image
        // changed with the click.
        assertNotSame(star.getDrawable().getConstantState(), starred.getDrawable().getConstantState());
    }

    /** Opens the course list and lets its refresh from the site end and reload the list. */
    private static CourseActivity refreshed() throws InterruptedException {
        // Setting up the activity starts its refresh from the site.
        CourseActivity courses = Robolectric.buildActivity(CourseActivity.class).setup().get();
        // The class name must equal CourseActivity's exactly, so a run frame in a nested or
        // anonymous class, whose name adds a $ suffix, does not count.
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(frame ->
                frame.getClassName().equals(CourseActivity.class.getName()) && frame.getMethodName().equals("run")));
        // A final idle lets whatever the finished thread posted to the main looper reload the
        // list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return courses;
    }

    private static ArrayList<Long> courseIds(CourseActivity courses) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < courses.getListAdapter().getCount(); i++) {
            ids.add(((Course) courses.getListAdapter().getItem(i)).courseId);
        }
        // The ids are sorted so that the check does not depend on the list's order.
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void refreshBringsTheCoursesAndPicturesInStepWithTheSite() throws Exception {
        Context context = launch();
        DatabaseAdapter db = new DatabaseAdapter(context).open();
        // Course 102 is moved to id 105 in the local database only; after the refresh the ids are
        // 101 to 104 again, so the site's set of courses replaces the local one.
        Course lakeside = db.findCourseById(102);
        db.deleteCourse(lakeside);
        lakeside.courseId = 105;
        db.insertCourse(lakeside);
        Course desert = db.findCourseById(103);
        // A locally changed phone number and a favourite flag are set; after the refresh the phone
        // has the site's value again, while the favourite flag is kept.
        desert.phone = "(520) 555-0000";
        db.updateCourse(desert);
        db.updateCourseToFavourite(103L, true);
        db.close();
        // An 8-pixel image is saved under a thumbnail name ahead of time. It is still 8 wide after
        // the refresh, so files that already exist are kept, while missing ones are downloaded at
        // 240 and 48 pixels.
        Bitmap kept = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        kept.compress(Bitmap.CompressFormat.PNG, 100, png);
        Tools.saveImageInPhone(context, new ByteArrayInputStream(png.toByteArray()), "thmb_cedar_ridge.jpg");

        CourseActivity courses = refreshed();
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), courseIds(courses));
        db.open();
        desert = db.findCourseById(103);
        db.close();
        assertEquals("(520) 555-0119", desert.phone);
        assertTrue(desert.isFavourite);
        assertEquals(240, Tools.getImageFromPhone(context, "lakeside_links.jpg").getWidth());
        assertEquals(48, Tools.getImageFromPhone(context, "thmb_willow_creek.jpg").getWidth());
        assertEquals(8, Tools.getImageFromPhone(context, "thmb_cedar_ridge.jpg").getWidth());

        // With the site stopped the refresh cannot reach it, so the local deletion of course 103
        // stands and the list shows the other three, with no dialog shown.
        site.stop();
        db.open();
        db.deleteCourse(desert);
        db.close();
        assertEquals(Arrays.asList(101L, 102L, 104L), courseIds(refreshed()));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
