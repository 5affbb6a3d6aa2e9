/*
 * Walks the attendance screens as a logged-in user who has location permission. Position fixes go
 * straight into the app's location listener, and place results go straight into its
 * reverse-geocode listener. attendance() opens the Workbench app and agrees to the permission
 * notice. fix() delivers one fix and then idles, so the views show it before the next assertion.
 * The first test covers the clock-in range, clocking in and out with the one-minute guard, and the
 * records list. The second signs in from a fine-tuned place with a note and checks the sign list
 * and the summary.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDClockFragment;
import com.garvavan.teamwork.fragment.QDSignFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.menu;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static com.garvavan.teamwork.AppRun.workApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attendance as alice (alice/alice123) takes it from the Workbench's Attendance app, in the group "Head Office"
 * (500 m around 31.2304, 121.4737). AMap's location and search need AMap's servers: the fixes and the places around
 * one are fed to the app's own listeners, as AMap would hand them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDAttendanceJobsTest {
    @Rule
    public AppRun run = new AppRun();
    /**
     * This is the main screen after login. setUp sets it fresh for each test, and every page here
     * is opened from it.
     */
    QDMainActivity main;

    @Before
    public void setUp() throws Exception {
        // The system permissions are granted before anything opens, so the location check passes;
        // the app's own notice still shows and is agreed in attendance().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = run.start(null).login("alice", "alice123");
    }

    /**
     * The attendance page, its location permission notice agreed to.
     */
    QDClockActivity attendance() throws Exception {
        QDClockActivity attendance = open(workApp(main, "Attendance"));
        // The notice is found by its tag among the clock fragment's child fragments, and then its
        // agree view is clicked.
        DialogFragment notice = (DialogFragment) attendance.clockFragment.getChildFragmentManager().findFragmentByTag("QDPermissionDialogFragment");
        click(notice.getView().findViewById(R.id.tv_agree));
        return attendance;
    }

    /**
     * Builds one AMap fix and hands it to the page's listener as AMap's client would. An error
     * code of 0 marks a successful fix, and idle lets the UI work that follows run before the
     * caller asserts.
     */
    static void fix(QDClockActivity attendance, double latitude, double longitude, String address) {
        AMapLocation location = new AMapLocation("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAddress(address);
        location.setErrorCode(0);
        attendance.clockFragment.locationListener.onLocationChanged(location);
        idle();
    }

    /**
     * Reads the text of a TextView inside a list row, found by id. The cast fails if that id is
     * not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void clockInAndOutShowInMyRecords() throws Exception {
        QDClockActivity attendance = attendance();
        final QDClockFragment clock = attendance.clockFragment.clockFragment;
        // The button label switches from Clock in to Clock out after a successful clock, so the
        // test waits on the label as the clock state.
        await(() -> "Clock in".equals(clock.clockView.getText().toString()));
        assertEquals("Head Office", clock.groupView.getText().toString());
        // 31.2504 is 0.02° of latitude north of the centre, about 2.2 km away and far outside the
        // 500 m range, so signing is disabled.
        fix(attendance, 31.2504, 121.4737, "North Station");
        assertFalse(clock.signLayout.isEnabled());
        assertEquals("You are outside the clock-in range", clock.locationView.getText().toString());

        // 0.0001° on each axis puts the fix about 11 m north and 10 m east of the centre, well
        // inside 500 m, so the sign button is enabled.
        fix(attendance, 31.2305, 121.4738, "Head Office Lobby");
        assertTrue(clock.signLayout.isEnabled());
        click(clock.signLayout);
        await(() -> "Clock out".equals(clock.clockView.getText().toString()));
        // Clocking out within a minute of the last clock is refused; a minute later it goes through.
        click(clock.signLayout);
        assertTrue(ShadowToast.showedToast("You just clocked; try again in a minute"));
        // The guard reads lastClockOffTime from a per-user preference file named with the user id
        // and k1. Setting it 61 s back puts the last clock just past the one-minute window. commit
        // writes it synchronously before the next click.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.garvavan.teamwork.clocktime." + QDLoginInfo.getInstance().getUserId() + ".k1",
                Context.MODE_PRIVATE).edit().putLong("lastClockOffTime", System.currentTimeMillis() - 61000).commit();
        click(clock.signLayout);
        await(() -> "Clock out".equals(clock.clockView.getText().toString()));

        // The records page is another QDClockActivity opened from the main menu. Its own-records
        // list should hold two entries, the clock in and the clock out, and row 1 should carry the
        // lobby address.
        QDClockActivity statistics = open(menu(main, "Attendance records"));
        final ListView records = statistics.clockFragment.selfRecordFragment.listView;
        await(() -> records.getAdapter().getCount() == 2);
        assertEquals("Head Office Lobby", text(records.getAdapter().getView(1, null, records), R.id.tv_address));
    }

    @Test
    public void fieldSignWithANoteAtAFineTunedPlaceShowsInTheSignListAndTheSummary() throws Exception {
        QDClockActivity attendance = attendance();
        // Tab 1 is field sign-in, and its fragment follows the same fixes that clocking uses.
        assertEquals("Field sign-in", attendance.clockFragment.tabLayout.getTabAt(1).getText());
        QDSignFragment sign = attendance.clockFragment.signFragment;
        fix(attendance, 31.2305, 121.4738, "Head Office Lobby");
        assertEquals("Head Office Lobby", sign.locationView.getText().toString());

        // The place is fine-tuned on the map page: one of the places AMap's search finds around the fix.
        click(sign.locationView);
        // The map page's Intent is taken without naming its class.
        QDLocationActivity place = open(next());
        RegeocodeAddress around = new RegeocodeAddress();
        around.setPois(Collections.singletonList(new PoiItem("p1", new LatLonPoint(31.2306, 121.4741), "Meeting Center", "Floor 3")));
        // A made-up reverse-geocode result holds one place near the fix. It is passed with code
        // 1000, the value AMap's search uses for success, so the place list fills.
        place.geocodeListener.onRegeocodeSearched(new RegeocodeResult(null, around), 1000);
        idle();
        // The first row is clicked after idle so the RecyclerView has bound it, and the title's
        // right button confirms the pick.
        click(place.recyclerView.findViewHolderForAdapterPosition(0).itemView);
        click(place.tvTitleRight);
        // The map page's result is carried back to the attendance page; the address shown joins
        // the place's title and snippet with a space.
        AppRun.result(attendance, place);
        assertEquals("Meeting Center Floor 3", sign.locationView.getText().toString());

        sign.noteEdit.setText("Visiting the client");
        click(sign.signLayout);
        // The sign goes to the server asynchronously, so the test waits for the Sent toast.
        await(() -> ShadowToast.showedToast("Sent"));

        final QDSignListActivity signs = open(menu(main, "Field sign-ins"));
        // Page 0 of the pager is read as the user's own sign-ins.
        final ListView mine = signs.pagerAdapter.pages[0];
        await(() -> mine.getAdapter().getCount() == 1);
        View row = mine.getAdapter().getView(0, null, mine);
        assertEquals("Meeting Center Floor 3", text(row, R.id.tv_address));
        assertEquals("Visiting the client", text(row, R.id.tv_content));

        QDClockActivity statistics = open(menu(main, "Attendance records"));
        // Tab 1 of the records page is the summary, whose row names the signer by display name and
        // shows the fine-tuned address.
        click(statistics.clockFragment.tabLayout.getTabAt(1).view);
        final ListView summary = statistics.clockFragment.summaryFragment.getView().findViewById(R.id.lv_list);
        await(() -> summary.getAdapter().getCount() == 1);
        row = summary.getAdapter().getView(0, null, summary);
        assertEquals("Alice Chen", text(row, R.id.tv_name));
        assertEquals("Meeting Center Floor 3", text(row, R.id.tv_address));
    }
}
