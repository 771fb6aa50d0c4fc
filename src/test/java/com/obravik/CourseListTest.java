package com.obravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.obravik.utils.Tools;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class CourseListTest extends AppTestCase {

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
        assertEquals(4, adapter.getCount());
        assertEquals("Cedar Ridge Golf Club", rowText(courses, 0, R.id.courseName));
        assertEquals("Asheville, NC", rowText(courses, 0, R.id.courseAddress));
        assertEquals("not available", rowText(courses, 0, R.id.courseDistance));

        LocationManager locations = (LocationManager) courses.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5951);
        here.setLongitude(-82.6515);
        shadowOf(locations).simulateLocation(here);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("5.6 Miles", rowText(courses, 0, R.id.courseDistance));

        type(courses, R.id.searchCourses, "LAKE");
        assertEquals(1, courses.getListAdapter().getCount());
        assertEquals("Lakeside Links", rowText(courses, 0, R.id.courseName));
        type(courses, R.id.searchCourses, "");

        row(courses, 2).findViewById(R.id.star).performClick();
        courses.findViewById(R.id.toggleButtonFavourite).performClick();
        assertEquals(1, courses.getListAdapter().getCount());
        assertEquals("Desert Palms Golf Course", rowText(courses, 0, R.id.courseName));
        type(courses, R.id.searchCourses, "cactus");
        assertEquals(0, courses.getListAdapter().getCount());
        type(courses, R.id.searchCourses, "cacti");
        assertEquals(1, courses.getListAdapter().getCount());
        row(courses, 0).findViewById(R.id.star).performClick();
        assertEquals(0, courses.getListAdapter().getCount());
        courses.findViewById(R.id.toggleButtonAll).performClick();
        assertEquals(1, courses.getListAdapter().getCount());

        type(courses, R.id.searchCourses, "");
        shadowOf(courses.getListView()).performItemClick(1);
        CourseTimesActivity times = follow(courses, CourseTimesActivity.class);
        assertEquals("Lakeside Links", text(times, R.id.timesCourseDetailName));

        withText(courses.getWindow().getDecorView(), "My Tee Times").performClick();
        follow(courses, MyTeeTimesActivity.class);
    }

    @Test
    public void starAndThumbnailFollowTheCourse() throws Exception {
        Context context = launch();
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
        Tools.saveImageInPhone(context, new ByteArrayInputStream(png.toByteArray()), "thmb_lakeside_links.jpg");

        CourseActivity courses = org.robolectric.Robolectric.buildActivity(CourseActivity.class).setup().get();
        ImageView withThumbnail = (ImageView) row(courses, 1).findViewById(R.id.courseImage);
        ImageView without = (ImageView) row(courses, 0).findViewById(R.id.courseImage);
        Drawable loading = without.getDrawable();
        await(() -> withThumbnail.getDrawable() != null && withThumbnail.getDrawable().getConstantState() != loading.getConstantState());
        assertSame(loading.getConstantState(), without.getDrawable().getConstantState());

        ImageView star = (ImageView) row(courses, 0).findViewById(R.id.star);
        star.performClick();
        ImageView starred = (ImageView) row(courses, 0).findViewById(R.id.star);
        assertNotSame(star.getDrawable().getConstantState(), starred.getDrawable().getConstantState());
    }
}
