/*
 * Drives the help guide through the app's screens: the account screen's menu opens the guide, the
 * test checks how the guide's questions are laid out as rows, and then leaves the guide through
 * its own menu. A second test checks that JSONUtils.getGuides gives null when the context's assets
 * cannot supply the guide.
 */
package com.obravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravik.activities.AccountActivity;
import com.obravik.activities.CourseActivity;
import com.obravik.activities.GuideActivity;
import com.obravik.utils.json.JSONUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GuideTest extends AppTestCase {

    /**
     * Casts whatever view the row holds under id to TextView, so a missing id fails with a
     * NullPointerException and a different view type fails with a ClassCastException.
     */
    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theMenuOpensTheGuideWithEveryQuestionUnderItsGuide() throws Exception {
        AccountActivity account = launch();
        shadowOf(account).clickMenuItem(1);
        GuideActivity guide = follow(account, GuideActivity.class);
        LinearLayout rows = (LinearLayout) guide.findViewById(R.id.mainlayout);
        // Each question is one row, and its guide's name shows only on that guide's first
        // question: row 1 hides the name it shares with row 0, and row 2 shows the second guide's
        // name.
        assertEquals(6, rows.getChildCount());
        assertEquals("Courses and Favourites", rowText(rows.getChildAt(0), R.id.faqName));
        assertEquals("How do I find a course?", rowText(rows.getChildAt(0), R.id.faqQuestion));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.faqName).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.faqName).getVisibility());
        assertEquals("Tee Times and Booking", rowText(rows.getChildAt(2), R.id.faqName));
        assertEquals("Open My Tee Times from the course list and tap Cancel beside the booking.",
                rowText(rows.getChildAt(3), R.id.faqAnswer));

        // The guide's menu item 0 leads to the course list and item 2 back to the account screen;
        // both clicks go to the same guide instance.
        shadowOf(guide).clickMenuItem(0);
        follow(guide, CourseActivity.class);
        shadowOf(guide).clickMenuItem(2);
        follow(guide, AccountActivity.class);
    }

    @Test
    public void aGuideThatCannotBeOpenedGivesNull() throws Exception {
        // the framework's own assets hold no guide.json
        assertNull(JSONUtils.getGuides(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Only the asset lookup is replaced; every other call still reaches the application
            // context.
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        }));
    }
}
