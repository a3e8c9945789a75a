/*
 * Static helpers shared by the app's activities: a login check that can restore a cached user,
 * joining and reformatting class names and ids, dispatching scanned QR codes, building QR URLs,
 * and small intent, clipboard, header, network and phone-number utilities. A scan goes from
 * dealQRScanResult, which checks the network and parses the text, to addAction. addAction either
 * broadcasts the raw value to a web view or branches on the qrcodeType query parameter. Its
 * branches run a BaseHttpTask with success, fail and data callbacks, start an activity directly,
 * check a group-chat code against server time, or open a web page. One Intent per scan is filled
 * in by whichever branch or callback runs, and the static Handler carries the group-chat result
 * back from the scheduled task.
 */
package com.selmelia.weike.android.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.AppConstants;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.BaseActivity2;
import com.selmelia.weike.android.activity.BindSubscriptionActivity;
import com.selmelia.weike.android.activity.PCLoginActivity;
import com.selmelia.weike.android.activity.SubscriptionLoginActivity;
import com.selmelia.weike.android.activity.UserInfoActivity;
import com.selmelia.weike.android.activity.chat.ChatGroupInfoActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.activity.mycircle.CircleInfoActivity;
import com.selmelia.weike.android.activity.myclass.MyClassSearchAddTwoActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.PublicInfo;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.enums.QRCodeEnum;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.tabfragment.BaseFragmentActivity;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 基础Activity公共方法
 */
public class BaseActivityUtils {

    public final static String TAG = BaseActivityUtils.class.getSimpleName();

    /**
     * The no-argument Handler binds to the Looper of whichever thread first initializes this
     * class. The group-chat branch posts through it so the toast or activity start runs on that
     * thread, not on the thread that fetched the time.
     */
    private static final Handler handler = new Handler();

    /**
     * 校验已登录用户
     * @param loginedUser
     * @return true-需要登录  false-无需登录
     */
    public static boolean checkLoginedUser(LoginedUser loginedUser) {
        // A logged-in in-memory user returns false at once. A non-null user that is logged out
        // falls back to the cached user. A null argument never consults the cache and ends at the
        // final return true.
        if (loginedUser != null) {
            if (loginedUser.isLogin()) {
                return false;
            } else {
                LoginedUser cacheUser = ApplicationConfigHelper.getLastLoginedUserInfo();
                if (cacheUser == null) {
                    LogUtils.debug(TAG, "缓存loginedUser为空");
                } else if (!cacheUser.isLogin()) {
                    LogUtils.debug(TAG, "缓存loginedUser为非登录状态");
                } else {
                    LogUtils.debug(TAG, "缓存loginedUser为登录状态，恢复缓存数据到内存中");
                    // The restored user is pushed into all three base classes through their own
                    // static setters, so screens built on any of them see the restored login.
                    BaseActivity.setLoginedUser(cacheUser);
                    BaseFragmentActivity.setLoginedUser(cacheUser);
                    BaseActivity2.setLoginedUser(cacheUser);
                    return false;
                }
            }
        }
        // Reached when the argument is null, the cache is empty, or the cached user is logged out;
        // the caller must then ask for a login.
        return true;
    }

    /**
     * 获取所有班级名称
     * @param loginedUser
     * @return
     */
    public static String getAllClassName(LoginedUser loginedUser) {
        // A null user or an empty class list yields "" rather than null, so callers can
        // concatenate the result directly.
        if (loginedUser == null) {
            return "";
        }

        List<Clazz> clazzs = loginedUser.getClassList();
        if (Validators.isEmpty(clazzs)) {
            return "";
        }

        StringBuilder className = new StringBuilder();
        for (Clazz clazz : clazzs) {
            className.append(clazz.getName()).append(",");
        }
        // Each name was followed by a comma, so removing the last character drops only the
        // trailing one: names A and B give "A,B," and then "A,B". The empty check above guarantees
        // at least one character to delete.
        className.deleteCharAt(className.length() - 1);

        return className.toString();
    }

    /**
     * 获取班级id
     * @param loginedUser
     * @return
     */
    public static String getAllClassId(LoginedUser loginedUser) {
        if (loginedUser == null) {
            return "";
        }

        List<Clazz> clazzs = loginedUser.getClassList();
        if (Validators.isEmpty(clazzs)) {
            return "";
        }

        StringBuilder classId = new StringBuilder();
        for (Clazz clazz : clazzs) {
            classId.append(clazz.getId()).append(",");
        }
        // Same trailing-comma trim as for names: ids 3 and 9 build "3,9," and then "3,9".
        classId.deleteCharAt(classId.length() - 1);

        return classId.toString();
    }

    /**
     * 分割班级名称
     * @param className
     * @return
     */
    public static String splitClassName(String className) {
        // Turns the comma list produced by getAllClassName into a slash list.
        if (Validators.isEmpty(className)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String [] names = className.split(",");
        for (String name : names) {
            sb.append(name).append("/");
        }

        // Every piece was followed by a slash, so cutting one character removes only the last:
        // "A,B" becomes "A/B/" and then "A/B".
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 处理二维码扫描结果
     * @param context
     * @param url 扫描得到的链接
     */
    public static void dealQRScanResult(final Context context, final LoginedUser loginedUser, String url, boolean isFromCircleSearch,
            boolean isParentAdd, String childId, boolean isFromWebview) {

        // The network is checked before anything is parsed; without a connection the scan is only
        // reported with a toast.
        if (!ContextUtils.hasNetwork(context)) {
            ToastUtils.displayTextShort(context, "请先连接Wifi或蜂窝网络");
        } else {
            LogUtils.debug("scan", "扫描结果：" + url);

            // An empty scan result is dropped without any message.
            if (!Validators.isEmpty(url)) {
                Uri uri = Uri.parse(url);

                addAction(context, loginedUser, uri, isFromCircleSearch, isParentAdd, childId, isFromWebview);
            }
        }

    }

    /**
     * The single Intent created here is captured by the anonymous callbacks. Each branch sets the
     * target class and extras on that same object before starting it.
     */
    private static void addAction(final Context context, final LoginedUser loginedUser, Uri uri, boolean isFromCircleSearch,
            final boolean isParentAdd, String childId, boolean isFromWebview) {
        final Intent intent = new Intent();
        // In web-view mode the query is never read; the whole URI string is broadcast under
        // scanValue.
        if (isFromWebview) {
            intent.setAction(Constants.ACTION_WEBVIEW_SCAN_QRCODE);
            intent.putExtra("scanValue", uri.toString());
            context.sendBroadcast(intent);
        } else {
            String type = "";
            String qrCodeValue = "";
            // Uri.getQueryParameter throws for non-hierarchical URIs such as "mailto:x". The catch
            // keeps the empty defaults so the scan falls through to the web-link handling.
            try {
                // 二维码类型
                type = uri.getQueryParameter("qrcodeType");
                qrCodeValue = uri.getQueryParameter("qrcodeValue");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing type becomes "0", so QRCodeEnum.valueOfStr always receives a non-empty
            // string.
            if (Validators.isEmpty(type)) {
                type = "0";
            }
            LogUtils.debug("QRCodeEnum:", type);
            // Copied into a final local because the anonymous callbacks below capture it.
            final String finalQrCodeValue = qrCodeValue;
            if (QRCodeEnum.valueOfStr(type) == QRCodeEnum.SUBSCRIPTION_LOGIN) {
                // 公共账号登录(传递public列表数据)
                BaseHttpTask bindJudgeTask = new BaseHttpTask(context, false);
                bindJudgeTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

                    @Override
                    public void successCallback(Results result) {
                        // 数据
                        List<PublicInfo> publicList = (List<PublicInfo>) result.getObject();
                        // An empty bound-account list starts nothing, so the scan ends silently.
                        if (!Validators.isEmpty(publicList)) {
                            intent.setClass(context, SubscriptionLoginActivity.class);
                            intent.putExtra("success", true);
                            intent.putExtra("qrcodeValue", finalQrCodeValue);
                            intent.putExtra("publicList", (Serializable) publicList);
                            context.startActivity(intent);
                        }
                    }
                });
                bindJudgeTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

                    @Override
                    public void failCallback(Results result) {
                        // code为2时进入公共账号登录页面，否则提示错误信息
                        String ret = (String) result.getObject();
                        if (!Validators.isEmpty(ret)) {
                            if (JSON.parseObject(ret).getIntValue("code") == 2) {
                                intent.setClass(context, SubscriptionLoginActivity.class);
                                intent.putExtra("success", false);
                                context.startActivity(intent);
                            } else if (!Validators.isEmpty(result.getMessage())) {
                                ToastUtils.displayTextShort(context, result.getMessage());
                            }
                        }
                    }
                });
                bindJudgeTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {

                    @Override
                    public Object dataCallback(com.alibaba.fastjson.JSONObject jsonObject) throws JSONException {
                        return JsonEntityUtils.getBindSubList(jsonObject);
                    }
                });
                // The task takes positional Params in this order: ticket, request URL, form map.
                // The bind request below uses the same order.
                Params param1 = new Params(loginedUser.getTicket());
                String httpUrl = loginedUser.getWebsiteConfig().getEtohUrl() + "/public/2/bindJudge.json";
                Params param2 = new Params(httpUrl);
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("userId", loginedUser.getUserId());
                Params param3 = new Params(paramsMap);
                bindJudgeTask.execute(param1, param2, param3);

            } else if (QRCodeEnum.valueOfStr(type) == QRCodeEnum.SUBSCRIPTION_BIND) {
                // 公共账号绑定
                final String publicId = uri.getQueryParameter("publicId");
                BaseHttpTask bindTask = new BaseHttpTask(context, false);
                bindTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

                    @Override
                    public void successCallback(Results result) {
                        JSONObject object = (JSONObject) result.getObject();
                        if (object != null) {
                            String name = JsonEntityUtils.getNotNullString(object, "name");
                            String icon = JsonEntityUtils.getNotNullString(object, "icon");
                            intent.setClass(context, BindSubscriptionActivity.class);
                            intent.putExtra("publicId", publicId);
                            intent.putExtra("iconUrl", icon);
                            intent.putExtra("name", name);
                            context.startActivity(intent);
                        }
                    }
                });
                bindTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

                    @Override
                    public void failCallback(Results result) {
                        if (!Validators.isEmpty(result.getMessage())) {
                            ToastUtils.displayTextShort(context, result.getMessage());
                        }
                    }
                });
                // The JSON is passed through unchanged, which is why the success callback casts
                // the result object to JSONObject.
                bindTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {

                    @Override
                    public Object dataCallback(com.alibaba.fastjson.JSONObject jsonObject) throws JSONException {
                        return jsonObject;
                    }
                });
                Params param1 = new Params(loginedUser.getTicket());
                String httpUrl = loginedUser.getWebsiteConfig().getEtohUrl() + "/public/2/bindPublicJudge.json";
                Params param2 = new Params(httpUrl);
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("userId", loginedUser.getUserId());
                paramsMap.put("publicId", publicId);
                Params param3 = new Params(paramsMap);
                bindTask.execute(param1, param2, param3);
            } else if (QRCodeEnum.valueOfStr(type) == QRCodeEnum.PC_LOGIN) {
                // pc扫码登录
                intent.setClass(context, PCLoginActivity.class);
                intent.putExtra("qrcodeValue", finalQrCodeValue);
                context.startActivity(intent);
            } else {
                // The remaining types identify their target by the objectId query parameter.
                String id = uri.getQueryParameter("objectId");
                switch (QRCodeEnum.valueOfStr(type)) {
                case CLAZZ:
                    intent.setClass(context, MyClassSearchAddTwoActivity.class);
                    intent.putExtra("class_id", id);

                    intent.putExtra("is_qr_scan", true);
                    intent.putExtra("is_parent_add", isParentAdd);
                    // child_id is only attached when a parent adds a child to a class; otherwise
                    // just the flag is sent.
                    if (isParentAdd) {
                        intent.putExtra("child_id", childId);
                    }
                    break;
                case CIRCLE:
                    intent.setClass(context, CircleInfoActivity.class);
                    intent.putExtra("circleId", id);
                    intent.putExtra("isFromCircleSearch", isFromCircleSearch);
                    break;
                case USER:
                    intent.setClass(context, UserInfoActivity.class);				
					EtohUser etohUser = new EtohUser();
					etohUser.setUserId(id);
					intent.putExtra("userinfo", etohUser);
                    break;
				case GROUP_CHAT:
					// salt is compared with server time in epoch milliseconds and acts as the
					// code's deadline. With salt 1000, a server time of 999 opens the group and
					// 1001 shows the expired toast.
					long salt = Long.parseLong(uri.getQueryParameter("salt"));
					// The blocking time request runs inside the Runnable given to
					// ThreadUtils.schedule. Only the decision is posted back through the handler.
					ThreadUtils.schedule(new Runnable() {
						@Override
						public void run() {
							final long currentTime = getNetTime(context);
							LogUtils.debug(TAG, "网络时间：" + DateUtils.date2String(new Date(currentTime), "yyyy-MM-dd HH:mm:ss.SSS"));
							handler.post(new Runnable() {
								@Override
								public void run() {
									// getNetTime returns 0 for no network, any exception, or a
									// missing Date header, so 0 is treated as failure rather than
									// as a time.
									if (currentTime == 0L) {
										LogUtils.debug(TAG, "网络时间获取失败");
										ToastUtils.displayTextShort(context, "服务器开小差了...");
									} else if (currentTime <= salt) {
										intent.setClass(context, ChatGroupInfoActivity.class);
										intent.putExtra("chatGroupId",id);
										context.startActivity(intent);
									}else {
										ToastUtils.displayTextShort(context, "二维码已过期");
									}
								}
							});
						}
					});
					// This branch starts its activity itself from the posted Runnable, so the
					// shared start below is skipped for GROUP_CHAT.
					break;
                default:
                    // 尝试跳转链接
                    String token = getUserToken(loginedUser);
                    if (Validators.isEmpty(token) || !isEtohHost(loginedUser, uri)) {
                        CommonWebViewActivity.showWebViewPageByUrl(context, uri.toString());
                        return;
                    } else {
                        String url = uri.toString();
                        if (!url.contains("?")) {
                            url += "?";
                        } else {
                            url += "&";
                        }
                        url += "token=" + token;
                        CommonWebViewActivity.showWebViewPageByUrl(context, url);
                        return;
                    }
                }
                // Only CLAZZ, CIRCLE and USER reach this point with a target set. A failed start,
                // such as no matching activity, is reported as an unsupported code.
                if(QRCodeEnum.valueOfStr(type) != QRCodeEnum.GROUP_CHAT) {
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.displayTextShort(context, "暂不支持该类型条码");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 生成二维码相关URL
     * @param host
     * @param id
     * @param type
     * @param mapType
     * @return
     */
    public static String getQRUrl(String host, String id, String type, int mapType) {
        return host + "?objectId=" + id + "&qrcodeType=" + type + "&mapType=" + mapType;
    }
    
    /**
     * 生成二维码相关URL
     * @param host
     * @param id
     * @param type
     * @param mapType
     * @return
     */
    public static String getQRUrl(String host, String id, String type, int mapType,long salt) {
        // The map holds exactly the four values written into the URL. SecurityUtils derives a key
        // from them and the fixed key string, and that key is appended as the last parameter.
        String url = host + "?objectId=" + id + "&qrcodeType=" + type + "&mapType=" + mapType+"&salt="+salt;
        Map<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("objectId", id);
        paramMap.put("qrcodeType", type);
        paramMap.put("mapType", String.valueOf(mapType));
        paramMap.put("salt", String.valueOf(salt));
        String key = SecurityUtils.getHttpParamsSecuryDesKey(paramMap, "QR_CODE_KEY_HERE");
        // 去掉签名中的换行符
        key = key.replaceAll("\n", "");
        url+="&key="+key;
        return url;
    }

    /**
     * Compares only host names, ignoring case, scheme, port and path. A missing config or an empty
     * URL gives false, so no token is added.
     */
    private static boolean isEtohHost(LoginedUser loginedUser, Uri uri) {
        if (loginedUser == null || loginedUser.getWebsiteConfig() == null) {
            return false;
        }
        String etohUrl = loginedUser.getWebsiteConfig().getEtohUrl();
        if (Validators.isEmpty(etohUrl)) {
            return false;
        }
        String host = uri.getHost();
        String etohHost = Uri.parse(etohUrl).getHost();
        return host != null && etohHost != null && host.equalsIgnoreCase(etohHost);
    }

    public static String getUserToken(LoginedUser loginedUser) {
        // No user or no user id gives "". The web-link branch then opens the URL without a token.
        if (loginedUser == null || Validators.isEmpty(loginedUser.getUserId())) {
            return "";
        }
        String userId = "";
        try {
            // The user id is encrypted with the same fixed key string used for signing QR URLs. If
            // encryption throws, the empty default is returned.
            userId = SecurityUtils.encrypt(loginedUser.getUserId(), "QR_CODE_KEY_HERE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * 根据包名跳转到相应Activity
     * 
     * @param className
     *            完整的包名（如：com.xx.xx.xx.Main）
     * @param param
     *            bundle中存放的字符串
     */
    public static void gotoActivity(Context context, String className, String param) {
        try {
            // The target class is looked up by its full name; an unknown name is only logged and
            // nothing starts.
            Class<?> activiy = Class.forName(className);
            Intent intent = new Intent(context, activiy);
            intent.putExtra("", param);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    // 安装APK
    public static void installApk(Context context, File file) {
        // A null or missing file is ignored. FLAG_ACTIVITY_NEW_TASK lets this start from a
        // non-activity Context.
        if (file != null && file.exists()) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    // 将文字内容放到系统剪贴板里。
    public static void ClipboardUse(String url, Context context) {
        // Replaces the clipboard contents with plain text through the framework ClipboardManager.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(url);
    }
    
    /**
     * The header always carries the app version and area type; userId is added only when a user is
     * present.
     */
    public static Map<String,String> getWebViewHeader(LoginedUser loginedUser){
        Map<String,String> map = new HashMap<String, String>();
        map.put("wkver", AppConstants.appVersion);
        map.put("app", AreaPackageConfig.getAreaType());
        if(loginedUser != null){
            map.put("userId", loginedUser.getUserId());
        }
        return map;
    }
    public static boolean checkNetWork(){
        // Uses the application context, so it can be called without an activity. The toast is
        // shown before false is returned.
        if (!ContextUtils.hasNetwork(AppApplication.getApplication())) {
            ToastUtils.displayTextShort(AppApplication.getApplication(), "网络不可用，请检查网络设置");
            return false;
        }
        return true;
    }
    
    public static boolean matchPhone(String phone) {
        // Exactly eleven digits are required: "13812345678" matches, while "12812345678" fails on
        // the second digit.
        Pattern p = Pattern.compile("^[1][3-8]\\d{9}");//以1开头的11位正整数，第二位是3-8的整数
        Matcher m = p.matcher(phone);
        return m.matches();
    }
    
    /**
     * Performs blocking network I/O, so it is only called from the scheduled Runnable in the
     * group-chat branch.
     */
    private static long getNetTime(Context context) {
        long time = 0L;
		if (!ContextUtils.hasNetwork(context)) {
			return time;
		}
        
           //取得资源对象
        try {
            URL url = new URL("http://time.example");
            //生成连接对象
            URLConnection uc = url.openConnection();
            //发出连接
            uc.connect(); 
            // URLConnection.getDate returns the response's Date header in epoch milliseconds, or 0
            // when the header is absent.
            time = uc.getDate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return time;
    }
}
