/*
 * Robolectric tests of how the app binds and unbinds the device's push id, checked through the
 * "pushBindings" rows that the harness object h keeps for the user ChatHarness.ME. The first test
 * sets the OPPO manufacturer, launches the app and waits for a push-type "5" row holding the OPPO
 * stub's registration id. It then fires a failed registration callback, unbinds, and expects no
 * rows at all. The second test seeds one row each for types "3", "2" and "1". For each case it
 * sets one ROM system property, unbinds, and expects one row fewer. The helper bound turns a
 * matching row into "puserId|channelId", or null, and the tests poll it through
 * ChatHarness.waitFor.
 */
package com.selmelia.weike.android.util.getuipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.coloros.mcssdk.PushManager;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.common.PreferenceConstants;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.oppo.OppoPushCallBack;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.tabfragment.BaseFragmentActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PushBindingTest extends ChatHarness.PerTest {

    @Test
    public void oppoPhoneBindsItsIdAtLaunchAndUnbindsIt() throws Exception {
        // The manufacturer is set before launch so that it is already in effect while the app
        // starts up.
        ShadowBuild.setManufacturer("OPPO");
        ChatHarness.launch(null).setup();
        // The binding is not checked at once: the test polls until a type "5" row for
        // ChatHarness.ME shows up.
        ChatHarness.waitFor(() -> bound("5") != null);
        String id = PushManager.getInstance().getRegisterID();
        // The OPPO stub hands out "oppo-" plus a random UUID, and the row must carry that same id
        // as both puserId and channelId, as in "oppo-x|oppo-x".
        assertEquals(id + "|" + id, bound("5"));

        // a failed registration binds nothing: the unbind below would then find another id bound
        LoginedUser user = BaseFragmentActivity.getLoginedUser();
        new OppoPushCallBack(h.app, user).onRegister(-1, "failed");
        GetuiPushUtil.unBindPush(h.app, user, new PreferenceModel(h.app));
        // getRegisterID becomes null only after the stub's unRegister has run its posted callback
        // on the main looper, so the test waits for that as well as for the row to go.
        ChatHarness.waitFor(() -> bound("5") == null && PushManager.getInstance().getRegisterID() == null);
        // Zero rows, not just no type "5" row, so nothing else was bound along the way.
        assertEquals(0, h.data.rows("pushBindings").size());
    }

    @Test
    public void unBindPushSendsTheIdOfTheRomsVendor() throws Exception {
        // the Huawei push receiver keeps its token in the app's preferences
        new PreferenceModel(h.app).putString(PreferenceConstants.HUAWEI_TOKEN, "hw-token-1");
        // Each case holds a system property name, its value, the push type expected to be unbound,
        // and the id stored for that type. The last case sets only the SDK level, so neither the
        // MIUI nor the EMUI property is present, and the test expects the Getui row of type "1" to
        // go.
        String[][] cases = {{"ro.miui.ui.version.name", "V12", "3", MiPushClient.getRegId(h.app)},
                {"ro.build.version.emui", "EmotionUI_10.1", "2", "hw-token-1"},
                {"ro.build.version.sdk", "35", "1", com.igexin.sdk.PushManager.getInstance().getClientid(h.app)}};
        for (String[] c : cases) {
            JSONObject binding = new JSONObject();
            // channelId gets the same value as puserId, so bound returns "id|id" for every seeded
            // row.
            binding.fluentPut("userId", ChatHarness.ME).fluentPut("pushType", c[2]).fluentPut("puserId", c[3]).put("channelId", c[3]);
            h.data.list("pushBindings").add(binding);
        }
        LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
        for (int i = 0; i < cases.length; i++) {
            // Clearing the previous case's property leaves exactly one vendor marker set for each
            // unbind.
            ShadowSystemProperties.reset();
            ShadowSystemProperties.override(cases[i][0], cases[i][1]);
            GetuiPushUtil.unBindPush(h.app, user, new PreferenceModel(h.app));
            // Copied into a local so that the lambda below captures a fixed value and not the
            // changing cases[i].
            String type = cases[i][2];
            ChatHarness.waitFor(() -> bound(type) == null);
            // The rows drop one per case: 2 remain after case 0, 1 after case 1 and 0 after case
            // 2, so each unbind removed only its own vendor's row.
            assertEquals(cases.length - 1 - i, h.data.rows("pushBindings").size());
        }
    }

    /** puserId|channelId that the web stand-in holds for the user and push type, or null. */
    private String bound(String pushType) {
        // The rows are scanned while holding h.data's monitor, so code that also locks h.data
        // cannot change them during the scan.
        synchronized (h.data) {
            for (JSONObject b : h.data.rows("pushBindings")) {
                // The first row matching both the user and the push type wins, and later
                // duplicates are not looked at.
                if (ChatHarness.ME.equals(b.getString("userId")) && pushType.equals(b.getString("pushType"))) {
                    return b.getString("puserId") + "|" + b.getString("channelId");
                }
            }
        }
        return null;
    }
}
