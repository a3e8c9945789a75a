/*
 * A shared fixture for the circle screen tests. The constructor creates the chat harness, launches
 * and sets it up, runs its started service and opens a database helper on its app. Everything
 * after that assumes this order. open builds an activity with the given extras and runs the main
 * looper. The static helpers read the list rows, click dialogs and menus, and wait for toasts or
 * started activities. sql and exec go through the same helper that stop closes. The waiting
 * helpers poll with ChatHarness.waitFor, and the others idle the main looper, so every helper
 * returns after the posted UI work has run.
 */
package com.selmelia.weike.android.activity.mycircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.db.DBHelper;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.socket.ChatHarness;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInData;

/**
 * For the circle screens' tests: the app launched against the stand-ins with its chat connection up, then a screen
 * opened as its callers open it, with the extras that its constants name.
 */
class CircleScreens {

    final ChatHarness h;
    private final DBHelper db;

    CircleScreens() throws Exception {
        h = new ChatHarness();
        ChatHarness.launch(null).setup();
        h.runStartedService();
        db = new DBHelper(h.app);
    }

    <T extends Activity> T open(Class<T> type, Bundle extras) {
        // setup() takes the activity through create, start and resume; idle then runs the work
        // those steps posted to the main looper.
        T screen = Robolectric.buildActivity(type, new Intent(h.app, type).putExtras(extras)).setup().get();
        idle();
        return screen;
    }

    /**
     * Takes alternating key/value arguments. Booleans and Integers keep their types, and any other
     * value is cast to String; for example, extras("circleId", "q701", "auditEnable", 1) stores
     * one string and one int.
     */
    static Bundle extras(Object... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                extras.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else if (value instanceof Integer) {
                extras.putInt((String) keysAndValues[i], (Integer) value);
            } else {
                extras.putString((String) keysAndValues[i], (String) value);
            }
        }
        return extras;
    }

    /** The group's members as the chat left them in the app's database; the stand-in's group gets 1002 too. */
    void groupMembers(String groupId, String forbidden, String... userIds) {
        // The fixed member 1002 can write topics and is not forbidden. The local list is passed to
        // the DAO adapter together with a one-element set holding the forbidden id.
        h.data.group(groupId).getJSONArray("members").add(new JSONObject().fluentPut("userId", "1002")
                .fluentPut("remarkName", "").fluentPut("chatForbidden", 0).fluentPut("canWriteTopic", 1));
        DBManager.getMsgGroupMemberDaoAdapter().removeAndAddGroupMembers(groupId, Arrays.asList(userIds),
                new HashSet<String>(Arrays.asList(forbidden)));
    }

    /** The names the list shows, row by row. */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<String>();
        // A null adapter gives an empty list instead of failing, which lets waitForRows with no
        // names match an empty screen.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    static View row(ListView list, int position) {
        // A fresh view is built from the adapter each time (no convertView), so it shows the
        // adapter's current data, and taps on it reach whatever listeners getView sets.
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(ListView list, int position) {
        // The click goes through the ListView's item-click listener with id 0, then the main
        // looper is idled.
        list.performItemClick(row(list, position), position, 0);
        idle();
    }

    static void waitForRows(ListView list, String... names) throws Exception {
        ChatHarness.waitFor(() -> rows(list).equals(Arrays.asList(names)));
    }

    /** Taps the latest dialog's OK button, or the item with the text in the latest menu. */
    static void choose(String text) {
        // For an AlertDialog the positive button is pressed whatever the text. For any other
        // dialog, the first TextView whose text matches exactly is clicked, searching depth-first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            assertTrue(dialog.isShowing());
            click(dialog.getWindow().getDecorView(), text);
        }
        idle();
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Returns performClick's result, so the search stops at the first match that has a
            // click listener.
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void toast(String text) throws Exception {
        // Waits until the latest toast shows exactly this text; an earlier toast with the same
        // text already satisfies it.
        ChatHarness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    void broadcast(Intent intent) {
        // Idling after the send lets receivers that run on the main looper finish before the test
        // checks the screen.
        h.app.sendBroadcast(intent);
        idle();
    }

    /** The last broadcast with the action. */
    Intent broadcasted(String action) {
        // Walks every broadcast sent so far and keeps the last match, or returns null if there is
        // none.
        Intent found = null;
        for (Intent intent : shadowOf(h.app).getBroadcastIntents()) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /** The field of the stand-in's circle or group members, "userId:value" by user id, joined with "|". */
    static String field(JSONObject space, String field) {
        // Sorts by userId as strings; for example, members 2001 and 1002 with canWriteTopic 1 give
        // "1002:1|2001:1".
        return StandInData.rows(space.getJSONArray("members")).stream().sorted(Comparator.comparing(m -> m.getString("userId")))
                .map(m -> m.getString("userId") + ":" + m.get(field)).collect(Collectors.joining("|"));
    }

    static Intent started(Activity screen, Class<?> type) throws Exception {
        // Waits for a started activity, then takes it off the queue so the next call sees the next
        // start, and checks its class.
        ChatHarness.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first column of the query's rows, joined with "|". */
    String sql(String query, String... args) {
        // The query must name its column x. group_concat over no rows yields null; for example,
        // rows 1001 and 2002 give "1001|2002".
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT group_concat(x, '|') FROM (" + query + ")", args);
    }

    void exec(String statement) {
        db.getWritableDatabase().execSQL(statement);
    }

    static void idle() {
        // Runs only the tasks that are due now; delayed tasks need the clock advanced with
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() throws Exception {
        db.close();
        h.stop();
    }
}
