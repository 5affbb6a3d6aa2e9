/*
 * Drives one meeting-room booking through the app's UI under Robolectric, from the group chat's
 * meeting function to cancelling the booking. One account logs in and fills in title, date, room,
 * times and attendee. A second account connects as a peer: it posts into the group and later
 * queries the server over HTTP to see the result from the attendee's side. The AppRun rule owns
 * the app, server and peer, and its static helpers click, open the intent a click launched, pick
 * rows by text and poll with await until asynchronous work lands. The single test must run in
 * order: a successful booking, a refused duplicate for the same hour, then cancellation from the
 * bookings list.
 */
package com.garvavan.teamwork.activity;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDCalendarSelectFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import unnamed.DateFormatUtil;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Meeting rooms as alice (alice/alice123) books them from the group chat's "Meeting" entry, with bob (bob/bob123)
 * as an attendee on a raw socket; then her bookings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDMeetingJobsTest {
    /**
     * JUnit rule wrapping each test method; start, login, peer and the static helpers below all
     * work through it.
     */
    @Rule
    public AppRun run = new AppRun();

    /**
     * Opens the time picker behind a field and confirms a whole hour. The click must come first so
     * that the latest dialog is this field's picker. Minutes are forced to 0, which is why the
     * bookings row later reads 10:00~11:00.
     */
    static void pickTime(View field, int hour) throws Exception {
        click(field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aRoomIsBookedForTomorrowWithBobAndCancelledInMyBookings() throws Exception {
        QDMainActivity main = run.start(null).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // The peer's message to group g1 is sent before openRow looks the conversation up by its
        // name in the main list.
        bob.send("g1", "text", "Can we talk?");
        QDGroupChatActivity chat = AppRun.openRow(main, "Project Team");
        // The chat's function panel entry is located by its icon resource, and open runs the
        // activity that its click launched.
        QDMeetingCreateActivity create = open(AppRun.function(chat, R.mipmap.ic_chat_func_meeting));
        AppRun.type(create, R.id.et_title, "Design review");

        // Tomorrow, from the calendar.
        Calendar tomorrow = Calendar.getInstance();
        // Adding one DATE rolls over month and year, so on the last day of a month this picks the
        // 1st of the next.
        tomorrow.add(Calendar.DATE, 1);
        click(create.dateText);
        // The date picker is a fragment found by its tag, so the click above must already have
        // committed it.
        QDCalendarSelectFragment calendar = (QDCalendarSelectFragment) create.getSupportFragmentManager().findFragmentByTag("QDCalendarSelectFragment");
        // Calendar.MONTH is zero-based but scrollToCalendar takes a one-based month, hence the +1;
        // a date in March passes 3.
        calendar.calendarView.scrollToCalendar(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        click(calendar.getView().findViewById(R.id.tv_sure));
        // The field must show the chosen day as yyyy-MM-dd, the same format the bookings row is
        // checked against below.
        assertEquals(DateFormatUtil.formatDate(tomorrow.getTimeInMillis(), "yyyy-MM-dd"), create.dateText.getText().toString());

        ListView rooms = create.findViewById(R.id.lv_room);
        // Rooms load asynchronously, and the seeded server is expected to offer exactly two.
        await(() -> rooms.getCount() == 2);
        clickRow(rooms, "Room 101 (10 people)");
        pickTime(create.beginText, 10);
        pickTime(create.endText, 11);
        click(create.findViewById(R.id.tv_attendee));
        QDSelectMemberActivity pick = open(next(QDSelectMemberActivity.class));
        clickRow(pick.listView, "Bob Li");
        click(pick.sureButton);
        // result hands the member picker's result back to the create screen, which is what adds
        // the attendee; without it the count stays 0.
        AppRun.result(create, pick);
        assertEquals(1, create.attendeeAdapter.getCount());

        // The title bar's right action submits; on success the screen lists its meetings, and the
        // new title must appear among them.
        click(create.tvTitleRight);
        ListView meetings = create.findViewById(R.id.lv_meeting);
        await(() -> AppRun.row(meetings, "Design review") >= 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.meeting_create_success), ShadowToast.getTextOfLatestToast());
        // The room's time bar draws the booked hour.
        await(() -> create.roomAdapter.getItem(0).getMeetings().size() == 1);
        View row = create.roomAdapter.getView(0, null, rooms);
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        row.draw(new Canvas(Bitmap.createBitmap(480, row.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
        // Bob, the attendee, has the meeting.
        JsonArray bobs = bob.http("addon_meeting/api/index.html", "all", 1, "status", 1).getAsJsonObject("data").getAsJsonArray("list");
        assertEquals("Design review", bobs.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Alice Chen", bobs.get(0).getAsJsonObject().getAsJsonObject("creator").get("name").getAsString());

        // The same hour again is taken.
        click(create.tvTitleRight);
        await(() -> "the room is booked at that time".equals(ShadowToast.getTextOfLatestToast()));

        // My bookings, from the main screen's add menu, list it, and cancel it.
        QDMeetingRoomSelfActivity bookings = open(AppRun.menu(main, "My room bookings"));
        ListView list = bookings.findViewById(R.id.lv_list);
        await(() -> list.getCount() == 1);
        // getView builds a fresh row from the adapter, so the checks do not depend on the list
        // having laid out its children.
        View booking = bookings.adapter.getView(0, null, list);
        assertTrue(AppRun.shows(booking, "Room 101"));
        assertTrue(AppRun.shows(booking, DateFormatUtil.formatDate(tomorrow.getTimeInMillis(), "yyyy-MM-dd") + " 10:00~11:00"));
        // Cancelling takes the row's action and then the warn dialog's OK. The list must then
        // empty, and the peer's room list query must return no data.
        click(booking.findViewById(R.id.tv_action));
        bookings.getWarnDialog().sureView.performClick();
        await(() -> list.getCount() == 0);
        JsonObject left = bob.http("addon_conferenceroom/api/list.html", "key", "1", "flag", 0, "status", 0);
        assertEquals(0, left.getAsJsonArray("data").size());
    }
}
