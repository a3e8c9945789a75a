package com.selmelia.weike.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.socket.MsgClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): starts the web and chat stand-ins on this machine, stores the user 1001 and his home
 * page's modules as a login would (his website settings pointing at both), points the time look-ups at the web stand-in, launches the
 * manifest's launcher activity, as a phone would, with Robolectric as the host, waits until the chat connection is
 * up and prints what the first screen shows. Kept out of the normal test run; run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ChatHarness standIns = new ChatHarness();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIns.timeProxyPort()));
        try {
            Activity activity = ChatHarness.launch(null).setup().get();
            MsgClient client = standIns.runStartedService();
            LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
            System.out.println("== " + activity.getClass().getSimpleName() + " (application " + activity.getApplication().getClass().getSimpleName()
                    + "), user " + user.getUserId() + " " + user.getNickName());
            print(activity.getWindow().getDecorView(), "");
            System.out.println("chat connection " + (client.isLogined() ? "up" : "down") + ": user " + user.getUserId() + " at the chat stand-in "
                    + user.getWebsiteConfig().getSocketHost() + ":" + user.getWebsiteConfig().getSocketPort() + ", web stand-in "
                    + user.getWebsiteConfig().getEtohUrl());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            standIns.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"" + (view.isSelected() ? "  <- current tab" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
