/*
 * Drives the app through its side drawer under Robolectric. It checks that each menu entry opens
 * its screen, that the chosen entry is highlighted, that the product page renders its HTML, and
 * how the back button walks between screens. Every test starts from a fresh driver that has
 * already waited past the splash screen. openFromMenu and background read the live view tree, so
 * background only works while the drawer is open.
 */
package it.infofactory.arblu.ecodry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.activities.fragments.AboutUsFragment;
import it.infofactory.arblu.ecodry.activities.fragments.EcodryDecriptionFragment;
import it.infofactory.arblu.ecodry.activities.fragments.deviceList.DeviceListFragment;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The 2.5-second wait outlasts the splash, so each test begins on the device list.
     */
    private AppDriver app = new AppDriver().start().waitSeconds(2.5);

    /**
     * Opens the drawer, checks by its close button that it shows, taps the entry by its label and
     * returns the class of the fragment now on screen. It fails the test if the drawer stays open
     * after the tap.
     */
    private Class<?> openFromMenu(String item) {
        app.tap("left_menu_btn").waitSeconds(1);
        assertTrue(app.shows("closeDrawerBtn"));
        app.tap(item).waitSeconds(1);
        assertFalse("the drawer closes", app.shows("closeDrawerBtn"));
        return app.activity.getCurrentFragment().getClass();
    }

    /**
     * Finds the visible drawer label with exactly this text and returns its parent row's colour.
     * It throws if no such label is visible or if the row background is not a plain colour
     * drawable, so the drawer must be open first.
     */
    private int background(String item) {
        View label = app.visibleViews().stream().filter(v -> "menu_item_label".equals(AppDriver.idName(v))
                && item.equals(((TextView) v).getText().toString())).findFirst().get();
        return ((ColorDrawable) ((View) label.getParent()).getBackground()).getColor();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndThePagesShowStyledHtml() {
        assertEquals(WarrantyListFragment.class, openFromMenu("Warranty"));
        // The drawer is reopened so the rows can be read for the highlight check.
        app.tap("left_menu_btn").waitSeconds(1);
        assertEquals("the chosen row is highlighted", Color.parseColor("#330095d8"), background("Warranty"));
        assertEquals(Color.TRANSPARENT, background("Devices"));
        app.tap("closeDrawerBtn").waitSeconds(1);
        assertEquals(EcodryDecriptionFragment.class, openFromMenu("Product information"));
        TextView page = (TextView) app.find("about_us_text_view");
        assertTrue(page.getText() instanceof Spanned);
        assertFalse("tags are rendered, not shown", page.getText().toString().contains("<"));
        assertEquals(AboutUsFragment.class, openFromMenu("About us"));
        assertEquals(DeviceListFragment.class, openFromMenu("Devices"));

        app.tap("left_menu_btn").waitSeconds(1).tap("closeDrawerBtn").waitSeconds(1);
        assertFalse(app.shows("closeDrawerBtn"));
    }

    @Test
    public void backGoesToTheScreensBackTargetAndFromTheDeviceListToTheBackground() {
        openFromMenu("About us");
        EcodyFragment about = app.activity.getCurrentFragment();
        // The first back from About us lands on the device list without leaving the app; only the
        // next back, from the device list, sends the task to the background.
        app.back().waitSeconds(0.5);
        assertEquals(DeviceListFragment.class, app.activity.getCurrentFragment().getClass());
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        app.back();
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        assertTrue(about != app.activity.getCurrentFragment());
    }
}
