/*
 * Runs BaseHttpTask against a local WebStandIn server loaded from StandInData and started for each
 * test. Its three Params go in the order the screens use: login ticket, full URL, form fields.
 * Results land in done, slot 0 from the success callback and slot 1 from the fail callback.
 * waitFor idles the main looper until one slot is filled.
 */
package com.selmelia.weike.android.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInData;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class BaseHttpTaskTest {

    private WebStandIn web;
    private String url;
    /**
     * Index 0 holds the success result and index 1 the fail result; tests read both to show that
     * only one callback ran.
     */
    private final Results[] done = new Results[2];

    @Before
    public void startWebStandIn() throws Exception {
        web = new WebStandIn(StandInData.load());
        url = web.start(0, 0);
    }

    @After
    public void stopWebStandIn() throws Exception {
        web.stop();
    }

    /** Runs the task as the screens do: ticket, URL, form; waits for a callback on the main looper. */
    private BaseHttpTask task(AsyncTaskDataCallback dataCallback) {
        BaseHttpTask task = new BaseHttpTask(RuntimeEnvironment.getApplication(), false);
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                // Success must be delivered on the main looper.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                done[0] = result;
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                done[1] = result;
            }
        });
        task.setAsyncTaskDataCallback(dataCallback);
        return task;
    }

    /**
     * Turns alternating key and value strings into the form Params. An odd count throws
     * ArrayIndexOutOfBoundsException, and no arguments give an empty form.
     */
    private static Params form(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return new Params(map);
    }

    /**
     * Idles the main looper so posted callbacks run, for up to 1000 rounds of 10 ms, about 10
     * seconds. It stops as soon as either slot is set and returns silently on timeout, leaving the
     * asserts to fail.
     */
    private void waitFor(Object[] results) throws InterruptedException {
        for (int i = 0; i < 1000 && results[0] == null && results[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void dataCallbackResultReachesSuccessCallback() throws Exception {
        task(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                List<String> ids = new ArrayList<String>();
                for (Object member : jsonObject.getJSONArray("memberList")) {
                    ids.add(((JSONObject) member).getString("userId"));
                }
                return ids;
            }
        }).execute(new Params("ticket-1001"), new Params(url + "/circle/member.json"), form("circleId", "q701", "updatestamp", "0"));
        waitFor(done);

        assertNull(done[1]);
        assertEquals("[1001, 2001, 2002]", String.valueOf(done[0].getObject()));
    }

    @Test
    public void taskWithoutCallbacksStillPosts() throws Exception {
        new BaseHttpTask(RuntimeEnvironment.getApplication(), false).execute(new Params("ticket-2001"),
                new Params(url + "/push/bind.htm"), form("userId", "2001", "puserId", "reg-9", "pushType", "5"));
        // With no callback to wait on, the loop polls the server's pushBindings list instead.
        for (int i = 0; i < 1000 && web.getData().list("pushBindings").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject binding = web.getData().rows("pushBindings").get(0);
        assertEquals("2001", binding.getString("userId"));
        assertEquals("reg-9", binding.getString("puserId"));
    }

    @Test
    public void refusalAndUnreachableServerReachFailCallback() throws Exception {
        // the circle's admin may not leave it: success false, with the message and the raw answer
        task(null).execute(new Params("ticket-1001"), new Params(url + "/circle/member_out.json"),
                form("userId", "1001", "circleId", "q701"));
        waitFor(done);
        assertNull(done[0]);
        assertFalse(done[1].isSuccess());
        assertEquals("圈主不能退出圈子", done[1].getMessage());
        // The raw answer text is the result object; its code is 3, and the circle still has all 3
        // members.
        assertEquals(3, JSON.parseObject((String) done[1].getObject()).getIntValue("code"));
        assertEquals(3, web.getData().circle("q701").getJSONArray("members").size());

        // no server answers: the fail callback gets a message and no answer text
        done[1] = null;
        int port;
        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so the request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        task(null).execute(new Params("ticket-1001"), new Params("http://127.0.0.1:" + port + "/circle/member_out.json"), form());
        waitFor(done);
        assertNull(done[0]);
        assertNull(done[1].getObject());
        assertFalse(done[1].getMessage().isEmpty());
    }
}
