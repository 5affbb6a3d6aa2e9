/*
 * Exercises the schedule screen reached from the Workbench's Schedule app: the month calendar's
 * markers, the selected day's list, create, edit, recipients and remind, confirm and delete. Each
 * test seeds the server with JSON built by schedule(), every entry on day 15 of the current month
 * from 10:00 to 11:00. openSchedule then starts the app with that seed, logs in and opens the
 * link. The calendar is read the way a user sees it: markedDays intercepts the month view's
 * drawing and maps each dot back to a day, and tapDay turns a day into a touch at its cell's
 * centre. Both rely on cell(), which lays the month out in a seven-column, six-row grid starting
 * on the weekday of the 1st.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.widget.QDMonthView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Schedule jobs as alice runs them from the Workbench's Schedule app (qdim://schedule) against the stand-in: the
 * calendar of her schedules, create, edit, recipients and remind, confirm, delete. Seeded schedules lie on the 15th of
 * this month, 10:00-11:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDScheduleJobsTest {
    @Rule
    public AppRun run = new AppRun();

    /**
     * Day of the month on which every seeded schedule lies.
     */
    static final int DAY = 15;

    /** A schedule of creator to the recipients (id, is_confirm pairs) on the 15th. */
    static JsonObject schedule(String id, String name, String creator, int isConfirm, Object... recipients) {
        // Starts from now and overwrites day, hour and minute. Seconds and milliseconds are left
        // as they are, and the division to seconds drops the milliseconds.
        Calendar begin = Calendar.getInstance();
        begin.set(Calendar.DAY_OF_MONTH, DAY);
        begin.set(Calendar.HOUR_OF_DAY, 10);
        begin.set(Calendar.MINUTE, 0);
        long secs = begin.getTimeInMillis() / 1000;
        JsonArray recv = new JsonArray();
        // recipients alternate id and is_confirm, so the loop steps by two. Each recipient's name
        // repeats its id, which is why a row reads "Recipients: u1".
        for (int i = 0; i < recipients.length; i += 2) {
            recv.add(JsonParser.parseString("{\"id\":\"" + recipients[i] + "\",\"name\":\"" + recipients[i] + "\",\"is_confirm\":" + recipients[i + 1] + "}"));
        }
        // JSON is built by concatenation, so ids and names must not contain quotes. The creator is
        // always marked confirmed and remind_data is empty.
        JsonObject x = JsonParser.parseString("{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"is_confirm\":" + isConfirm
                + ",\"remind_data\":[],\"creator\":{\"id\":\"" + creator + "\",\"name\":\"" + creator + "\",\"is_confirm\":1}}").getAsJsonObject();
        // begin_time is in epoch seconds and end_time is exactly one hour later, giving
        // 10:00-11:00.
        x.addProperty("begin_time", secs);
        x.addProperty("end_time", secs + 3600);
        x.add("recv", recv);
        return x;
    }

    /** Alice on the main screen: work tab, the Workbench's Schedule app, and the link it fires opened. */
    QDScheduleActivity openSchedule(JsonObject... schedules) throws Exception {
        // The seed callback appends each given schedule to the server's schedules array; start
        // must come before the login below.
        run.start(seed -> {
            for (JsonObject x : schedules) {
                seed.getAsJsonArray("schedules").add(x);
            }
        });
        Intent link = AppRun.workApp(run.login("alice", "alice123"), "Schedule");
        assertEquals("qdim://schedule", link.getDataString());
        final QDScheduleActivity screen = AppRun.open(link);
        // Waits for the loaded schedules; with none seeded the condition holds at once, since
        // nothing would ever arrive.
        await(() -> !screen.schedules.isEmpty() || schedules.length == 0);
        return screen;
    }

    static QDMonthView monthView(QDScheduleActivity screen) {
        // Child 0 of the month pager is taken as the current month's view.
        return (QDMonthView) screen.calendarView.getMonthViewPager().getChildAt(0);
    }

    /** The cell index of a day of this month in the six-week grid. */
    static int cell(int day) {
        // Sunday-first grid: DAY_OF_WEEK is 1 for Sunday, so the 1st sits at index DAY_OF_WEEK - 1
        // and day d at that plus d - 1. If the 1st is a Wednesday (4), the 15th is 3 + 14 = 17,
        // row 2, column 3.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        return first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
    }

    /** The days of this month whose cells the month view draws the scheme dot in, as the user sees them. */
    static Set<Integer> markedDays(QDScheduleActivity screen) {
        final QDMonthView view = monthView(screen);
        final List<float[]> dots = new ArrayList<>();
        // The Canvas subclass records each circle drawn at the view's dot radius and draws
        // nothing; circles of other radii are ignored.
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                if (radius == view.dotRadius) {
                    dots.add(new float[]{cx, cy});
                }
            }
        });
        // Integer cell sizes: seven columns and six rows over the view's size.
        int width = view.getWidth() / 7;
        int height = view.getHeight() / 6;
        Set<Integer> days = new HashSet<>();
        for (float[] dot : dots) {
            // The row from y times seven, plus the column from x, gives the grid index;
            // subtracting the 1st's index turns it back into a day. A dot in row 2, column 3 with
            // the 1st at index 3 gives 17 - 3 + 1 = 15.
            int index = (int) (dot[1] / height) * 7 + (int) (dot[0] / width);
            days.add(index - cell(1) + 1);
        }
        return days;
    }

    /** A tap on a day of this month in the month view. */
    static void tapDay(QDScheduleActivity screen, int day) {
        View view = monthView(screen);
        // The touch lands at the centre of the day's cell: column cell % 7 and row cell / 7, each
        // plus half a cell.
        float x = (cell(day) % 7 + 0.5f) * view.getWidth() / 7;
        float y = (cell(day) / 7 + 0.5f) * view.getHeight() / 6;
        long now = SystemClock.uptimeMillis();
        // A down, then an up 50 ms later at the same point, reads as a tap; idle runs the main
        // looper so the selection is handled before the test continues.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The first row of the selected day's list, once it shows. */
    static View firstRow(QDScheduleActivity screen) throws Exception {
        // The day's list fills asynchronously, so its first child only exists after the wait.
        await(() -> screen.scheduleListView.getChildCount() > 0);
        return screen.scheduleListView.getChildAt(0);
    }

    static List<String> rows(QDScheduleActivity screen) {
        List<String> names = new ArrayList<>();
        ListView list = screen.scheduleListView;
        // Reads names only from laid-out children and returns empty while the list is hidden, so
        // an empty result means no visible rows.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void calendarMarksTheDaysAndListsTheSelectedOne() throws Exception {
        // Creator u3 with the logged-in user u1 as the only recipient: exactly the 15th is marked,
        // and the row names u1 as recipient.
        QDScheduleActivity screen = openSchedule(schedule("s1", "Weekly sync", "u3", 0, "u1", 0));
        assertEquals(Collections.singleton(DAY), markedDays(screen));
        tapDay(screen, DAY);
        await(() -> rows(screen).contains("Weekly sync"));
        assertEquals("Recipients: u1", ((TextView) screen.scheduleListView.getChildAt(0).findViewById(R.id.tv_recipient)).getText().toString());
    }

    @Test
    public void createNeedsATitleAndMarksTheNewDay() throws Exception {
        QDScheduleActivity screen = openSchedule();
        // With nothing seeded, no day has a dot.
        assertTrue(markedDays(screen).isEmpty());
        tapDay(screen, DAY);
        click(screen.ivTitleRight);
        Activity create = AppRun.open(next(QDScheduleCreateActivity.class));
        // Submitting with an empty title must toast the warning; the screen stays open for the
        // title to be typed.
        click(create, R.id.tv_title_right);
        assertEquals(create.getString(R.string.warn_schedule_name_empty), ShadowToast.getTextOfLatestToast());
        type(create, R.id.et_content, "Design review");
        click(create, R.id.tv_title_right);
        await(create::isFinishing);
        // The create screen's result is passed back to the schedule screen, which refreshes its
        // markers.
        AppRun.result(screen, create);
        await(() -> !markedDays(screen).isEmpty());
        // The new schedule starts at the whole hour after now's time of day on the 15th: the 15th or, after 23:00, the 16th.
        int day = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 ? DAY + 1 : DAY;
        assertEquals(Collections.singleton(day), markedDays(screen));
    }

    @Test
    public void editChangesTheTitle() throws Exception {
        QDScheduleActivity screen = openSchedule(schedule("s1", "Weekly sync", "u1", 0, "u2", 0));
        tapDay(screen, DAY);
        // The logged-in user u1 is the creator here, so a click on the row opens the edit screen.
        screen.scheduleListView.performItemClick(firstRow(screen), 0, 0);
        Activity edit = AppRun.open(next(QDScheduleCreateActivity.class));
        type(edit, R.id.et_content, "Weekly sync moved");
        click(edit, R.id.tv_title_right);
        await(edit::isFinishing);
        AppRun.result(screen, edit);
        await(() -> rows(screen).contains("Weekly sync moved"));
        // Editing must replace the title, not add a second schedule, so one row remains.
        assertEquals(1, rows(screen).size());
    }

    @Test
    public void aFullDayScheduleWithoutReminderOpensWithoutOne() throws Exception {
        JsonObject allDay = schedule("s1", "Offsite", "u1", 0, "u2", 0);
        // is_fullday 1 with is_remind 0 must show the first entry of the full-day remind options.
        allDay.addProperty("is_fullday", 1);
        allDay.addProperty("is_remind", 0);
        QDScheduleActivity screen = openSchedule(allDay);
        tapDay(screen, DAY);
        screen.scheduleListView.performItemClick(firstRow(screen), 0, 0);
        Activity edit = AppRun.open(next(QDScheduleCreateActivity.class));
        TextView remind = edit.findViewById(R.id.view_remind).findViewById(R.id.tv_value);
        assertEquals(edit.getResources().getStringArray(R.array.remind_full_day_info)[0], remind.getText().toString());
    }

    @Test
    public void recipientsShowWhoConfirmedAndTheRemindReachesBob() throws Exception {
        // Creator u1 has confirmed; u2 is unconfirmed and u3 confirmed. The recipients screen
        // opens on the unconfirmed tab showing u2, and the confirmed tab shows only u3.
        QDScheduleActivity screen = openSchedule(schedule("s1", "Budget", "u1", 1, "u2", 0, "u3", 1));
        AppRun.Peer bob = run.peer("bob", "bob123");
        tapDay(screen, DAY);
        click(firstRow(screen).findViewById(R.id.tv_recipient));
        QDScheduleRecipientActivity recipients = AppRun.open(next(QDScheduleRecipientActivity.class));
        assertEquals("u2", recipients.recipientAdapter.getItem(0).getId());
        click(recipients, R.id.ll_had_confirm);
        assertEquals("u3", recipients.recipientAdapter.getItem(0).getId());
        assertEquals(1, recipients.recipientAdapter.getCount());
        // Back on the unconfirmed tab, remind plus the dialog's OK sends the reminder. The peer
        // must then receive a receiveMsg whose subject is the schedule name.
        click(recipients, R.id.ll_unconfirm);
        click(recipients, R.id.btn_remind);
        recipients.getWarnDialog().sureView.performClick();
        await(recipients::isFinishing);
        JsonObject msg = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Budget", msg.get("subject").getAsString());
        assertEquals("Please confirm the schedule", msg.get("content").getAsString());
    }

    @Test
    public void aRecipientConfirmsOnTheRowAndCannotEdit() throws Exception {
        // Here u3 creates and u1 is an unconfirmed recipient, so the row shows a confirm button
        // and a click on the row must start no activity.
        QDScheduleActivity screen = openSchedule(schedule("s1", "Budget", "u3", 1, "u1", 0));
        tapDay(screen, DAY);
        View confirm = firstRow(screen).findViewById(R.id.tv_confirm);
        assertTrue(confirm.isShown());
        // Carol's schedule does not open for editing.
        screen.scheduleListView.performItemClick(firstRow(screen), 0, 0);
        // idle runs any pending click handling so that a launched activity would be recorded
        // before the null check.
        idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        click(confirm);
        // The first child is read again on each poll until its confirm button is hidden.
        await(() -> !screen.scheduleListView.getChildAt(0).findViewById(R.id.tv_confirm).isShown());
    }

    @Test
    public void longPressDeletesOnesOwnSchedule() throws Exception {
        QDScheduleActivity screen = openSchedule(schedule("s1", "Weekly sync", "u1", 0, "u2", 0));
        tapDay(screen, DAY);
        ListView list = screen.scheduleListView;
        // The long-click listener is invoked directly with the first row. Confirming the dialog
        // must delete the schedule, clearing both the day's dot and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, firstRow(screen), 0, 0);
        screen.getWarnDialog().sureView.performClick();
        await(() -> markedDays(screen).isEmpty());
        assertTrue(rows(screen).isEmpty());
    }
}
