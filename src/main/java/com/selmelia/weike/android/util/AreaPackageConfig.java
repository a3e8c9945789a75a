/*
 * Maps the build's area type to per-area feature flags, display texts, drawable ids, URLs and
 * identifier strings. The area key is read from a string resource, resolved once to an
 * AreaTypeEnum and cached in currentEnum. Most methods switch on that shared value, so every
 * answer for the process follows the first resolution. The module checks work differently:
 * hasModule and its wrappers scan the logged-in user's module list from IndexCodeConstants for a
 * fixed code. The drawable getters join a prefix with the raw area key and look the drawable up by
 * name at runtime.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.IndexCodeConstants;
import com.selmelia.weike.android.entity.IndexFast;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.enums.AreaTypeEnum;

import java.util.Date;
import java.util.List;

public class AreaPackageConfig {

	/**
	 * Each prefix is joined with the raw key from getAreaType(); for example, key "abc" with
	 * LOGO_PRE gives the drawable name "icon_abc".
	 */
	private static final String EMAIL_LOGO_PRE = "logo_email_";
	private static final String ABOUT_PRE = "about_";
	private static final String LOGO_PRE = "icon_";
	private static final String NOTIFY_PRE = "notification_";
	private static final String LOGIN_LOGO_PRE = "logo_login_";
	private static final String MAIN_BG_PRE = "welcome_";
	/**
	 * Set on the first getCurrentEnum() call and never reset in this class, so later changes
	 * cannot affect a running process.
	 */
	private static AreaTypeEnum currentEnum;

	//应用校验
	public static boolean hasModule(Context context,LoginedUser loginedUser,String code){
		// Returns true only when code is non-empty and some module in the user's list has an equal
		// code; an empty or null code, or an empty module list, gives false.
		boolean isShow = false;
		if(!Validators.isEmpty(code)){
			List<IndexFast> modules = IndexCodeConstants.getModuleList(context, loginedUser);
			if(!Validators.isEmpty(modules)){
				for(IndexFast module:modules){
					// The caller's code is on the left, so a module with a null code just fails
					// the match instead of throwing; the match is exact and case-sensitive.
					if(code.equals(module.getCode())){
						isShow = true;
						break;
					}
				}
			}
		}
		return isShow;
	}
	//班级通知
	public static boolean isShowClassNotice(Context context,LoginedUser loginedUser){
		// Each wrapper passes a fixed module code that must match, character for character, a code
		// in the list from IndexCodeConstants.getModuleList, or the feature stays hidden.
		return hasModule(context, loginedUser, "bjtz");
	}
	//校园通知
	public static boolean isShowSchoolNotice(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "xxtz");
	}
	//单位通知
	public static boolean isShowUnitNotice(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "dwtz");
	}
	//发成绩单
	public static boolean isShowSendScore(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "fcj");
	}
	//成绩单
	public static boolean isShowScore(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "cjd");
	}
	//我的班级
	public static boolean isShowMyClass(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "wdbj");
	}
	//我的孩子
	public static boolean isShowMyChild(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "wdhz");
	}
	//通讯录
	public static boolean isShowContact(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "txl");
	}
	//课程表
	public static boolean isShowTimetable(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "kcb");
	}

	//毕业纪念册
	public static boolean isShowGraduateBook(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "bjjnc");
	}
	//预约
	public static boolean isShowOrder(Context context,LoginedUser loginedUser){
		return hasModule(context, loginedUser, "ydyy");
	}
	//获取区域
	public static AreaTypeEnum getCurrentEnum() {
		// Lazy init: the resource is read and converted only once, and every later call returns
		// the cached value.
		if (currentEnum != null) {
			return currentEnum;
		} else {
			String areaType = getAreaType();
			currentEnum = AreaTypeEnum.getAreaType(areaType);
			return currentEnum;
		}
	}
	
	//获取当前的区域key
	public static String getAreaType() {
		// Reads through the application singleton rather than a passed Context, so AppApplication
		// must already be created when this first runs.
		return AppApplication.getApplication().getResources().getString(R.string.areaType);
	}
	
	public static String getDefaultRegion() {
		// UCAN and YOUKEN share one region value; every other area keeps the default.
		String defaultRegion = "000000";
		switch (getCurrentEnum()) {
		case UCAN:
		case YOUKEN:
			defaultRegion = "ucan";
			break;
		default:
			break;
		}
		return defaultRegion;
	}
	
	//是否为管控版本
	public static boolean isGuanKong(){
		boolean result = false;
		switch (getCurrentEnum()) {
			case GUANKONG:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}
	
	//是否需要注册
	public static boolean registerControl(){
		// Registration is on by default and is turned off only for WEIKE.
		boolean result = true;
		switch (getCurrentEnum()) {
			case WEIKE:
				result = false;
				break;
			default:
				break;
		}
		return result;
	}
	
	//是否需要切换模式
	public static boolean isShowSwitchModeView(){
		boolean result = false;
		// GUANKONG, WEIKE and CUSTOM show the switch-mode view; other areas hide it.
		switch (getCurrentEnum()) {
			case GUANKONG:
			case WEIKE:
			case CUSTOM:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}
	
	//是否为承德版本
	public static boolean isCmcc(){
		boolean result = false;
		switch (getCurrentEnum()) {
		case CHENGDE:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	//是否显示学校通告
	public static boolean isShowSchoolLaunch(){
		boolean result = false;
		// Six areas fall through to true here; UCAN, YOUKEN, BINJIANG, JILIN, SHANXIOA, XINGHUA,
		// LANZHOU and SONGPAN keep false.
		switch (getCurrentEnum()) {
		case GUANKONG:
		case WEIKE:
		case CHENGDE:
		case XIZANG:
		case QIANXI:
		case CUSTOM:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}
	
	//找回密码
	public static boolean findPwdControl(){
		boolean result = false;
		// XIZANG and QIANXI have separate cases, but both set the same result.
		switch (getCurrentEnum()) {
			case XIZANG:
				result = true;
				break;
			case QIANXI:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}
	
	//修改密码
	public static boolean modifyPwdControl(){
		boolean result = false;
		switch (getCurrentEnum()) {
			case XIZANG:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}
	
	//弱密码提示
	public static boolean weakenPwdControl(){
		boolean result = false;
		// The switch holds only a default branch, so this returns false for every area.
		switch (getCurrentEnum()) {
			default:
				break;
		}
		return result;
	}
	
	public static int getLogo(Context context) {
		// getIdentifier returns 0 when no drawable has the built name, so an area without an
		// "icon_" drawable yields 0 rather than an error.
		return context.getResources().getIdentifier(LOGO_PRE + getAreaType(), "drawable", context.getPackageName());
	}
	
	
	public static int getNotificationIcon(Context context) {
		return context.getResources().getIdentifier(NOTIFY_PRE + getAreaType(), "drawable", context.getPackageName());
	}
	
	public static boolean isShowLearningCircle() {
		boolean isShow = true;
		// There is no default branch; any area not listed keeps the initial true.
		switch (getCurrentEnum()) {
			case GUANKONG:
			case JILIN:
			case SHANXIOA:
				isShow = false;
				break;
		}
		return isShow;
	}

	public static boolean isShowCircle() {
		boolean isShow = true;
		// Hides the circle for the three areas hidden in isShowLearningCircle, plus UCAN and
		// YOUKEN.
		switch (getCurrentEnum()) {
		case UCAN:
		case YOUKEN:
		case GUANKONG:
		case JILIN:
		case SHANXIOA:
			isShow = false;
			break;
		}
		return isShow;
	}

	public static boolean isShowCollection() {
		boolean isShow = true;
		// Collection and integral have the same rule: hidden only for JILIN.
		switch (getCurrentEnum()) {
			case JILIN:
				isShow = false;
				break;
		}
		return isShow;
	}

	public static boolean isShowIntegral() {
		boolean isShow = true;
		switch (getCurrentEnum()) {
			case JILIN:
				isShow = false;
				break;
		}
		return isShow;
	}

	public static boolean isShowGatewayActivity() {
		boolean isShow = true;
		// Hidden for JILIN and SHANXIOA, the same pair that also hides the learning circle.
		switch (getCurrentEnum()) {
			case JILIN:
			case SHANXIOA:
				isShow = false;
				break;
		}
		return isShow;
	}

	public static boolean canChangePhone() {
		boolean canChange = true;
		// The default branch reassigns true, so only XIZANG and QIANXI block changing the phone
		// number.
		switch (getCurrentEnum()) {
		case XIZANG:
		case QIANXI:
			canChange = false;
			break;
		default:
			canChange = true;
			break;
		}
		return canChange;
	}

	public static String getAppShortName() {
		// 默认微课名称
		String appShortName = "\u5fae\u8bfe";
		switch (getCurrentEnum()) {
		case UCAN:
		case YOUKEN:
			appShortName = "\u4f18\u80af";
			break;
		case CUSTOM:
			appShortName = "\u6559\u80b2\u901a";
			break;
		case CHENGDE:
			appShortName = "\u627f\u5fb7";
			break;
			case XIZANG:
				appShortName = "";
				break;
			case QIANXI:
				appShortName = "\u8fc1\u897f";
				break;
			case JILIN:
				appShortName = "\u5409\u6559";
				break;
			case SHANXIOA:
				appShortName = "\u6559\u80b2OA";
				break;
			case XINGHUA:
				appShortName = "\u5174\u534e";
				break;
			default:
				break;
		}
		return appShortName;
	}
	
	public static String getFriendPrefix(){
		// 默认微课名称
		String friendPrefix = "\u5fae\u8bfe";
		switch (getCurrentEnum()) {
			case UCAN:
			case YOUKEN:
				friendPrefix = "\u4f18\u80af";
				break;
			case CUSTOM:
				friendPrefix = "\u6559\u80b2\u901a";
				break;
			case CHENGDE:
				friendPrefix = "\u627f\u5fb7";
				break;
			case XIZANG:
				friendPrefix = "\u6211\u7684";
				break;
			case QIANXI:
				friendPrefix = "\u8fc1\u897f";
				break;
			case JILIN:
				friendPrefix = "";
				break;
			case SHANXIOA:
				friendPrefix = "";
				break;
			case XINGHUA:
				friendPrefix = "\u5174\u534e";
				break;
			default:
				break;
		}
		return friendPrefix;
	}
	
	public static String getAppShortNumber(){
		// 默认微课号名称
		String appShortNumber = "\u5fae\u8bfe\u53f7";
		switch (getCurrentEnum()) {
		case UCAN:
		case YOUKEN:
			appShortNumber = "\u4f18\u80af\u53f7";
			break;
		case CUSTOM:
			appShortNumber = "\u6559\u80b2\u901a\u53f7";
			break;
		case CHENGDE:
			appShortNumber = "\u627f\u5fb7\u53f7";
			break;
			case XIZANG:
				appShortNumber = "\u5e10\u53f7";
				break;
			case QIANXI:
				appShortNumber = "\u8fc1\u897f\u53f7";
				break;
			case JILIN:
				appShortNumber = "\u5409\u6559\u53f7";
				break;
			case SHANXIOA:
				appShortNumber = "ID";
				break;
			case XINGHUA:
				appShortNumber = "\u5174\u534e\u53f7";
				break;
			default:
				break;
		}
		return appShortNumber;
	}

	public static String getAppGetuiPversion() {
		// Areas without a case, for example WEIKE, get "1"; note that UCAN maps to "activity", not
		// to its own name.
		String GETUI_APPID = "1";
		switch (getCurrentEnum()) {
		case UCAN:
			GETUI_APPID = "activity";
			break;
		case YOUKEN:
			GETUI_APPID = "youken";
			break;
		case GUANKONG:
			GETUI_APPID = "guankong";
			break;
		case CUSTOM:
			GETUI_APPID = "custom";
			break;
		case CHENGDE:
			GETUI_APPID = "chengde";
			break;
		case XIZANG:
			GETUI_APPID = "xizang";
			break;
		case QIANXI:
			GETUI_APPID = "qianxi";
			break;
		case BINJIANG:
			GETUI_APPID = "binjiang";
			break;
		case JILIN:
			GETUI_APPID = "jilin";
			break;
		case SHANXIOA:
			GETUI_APPID = "shanxiOA";
			break;
		case XINGHUA:
			GETUI_APPID = "xinghua";
			break;
		case LANZHOU:
			GETUI_APPID = "lanzhou";
			break;
		case SONGPAN:
			GETUI_APPID = "songpan";
			break;
		}
		return GETUI_APPID;
	}

	public static boolean isSupportOtherPush() {
		// 是否支持其他推送
		boolean supportOtherPush = false;
		// Areas with no case, such as JILIN, LANZHOU and SONGPAN, leave this false.
		switch (getCurrentEnum()) {
		case UCAN:
		case YOUKEN:
		case GUANKONG:
		case WEIKE:
		case CUSTOM:
		case CHENGDE:
		case XIZANG:
		case QIANXI:
		case BINJIANG:
		case SHANXIOA:
		case XINGHUA:
			supportOtherPush = true;
			break;
		}
		return supportOtherPush;
	}

	public static boolean isSupportOtherShare() {
		// 是否支持其他分享
		boolean supportOtherShare = true;
		// Starts true and clears it for the listed areas, so among the shown values only UCAN,
		// WEIKE, BINJIANG, JILIN and XINGHUA, plus any area without a case, keep it.
		switch (getCurrentEnum()) {
		case YOUKEN:
		case GUANKONG:
		case CUSTOM:
		case CHENGDE:
		case XIZANG:
		case QIANXI:
		case SHANXIOA:
		case LANZHOU:
		case SONGPAN:
			supportOtherShare = false;
			break;
		}
		return supportOtherShare;
	}

	public static String getCopyRight() {
		// If the current year cannot be formatted, it becomes "" so the equals call below never
		// runs on null.
		String currYear = DateUtils.date2String(new Date(), "yyyy");
		if(Validators.isEmpty(currYear)){
			currYear = "";
		}
		// An area with no start year uses the current year, so the range collapses to a single
		// year.
		String appStartYear = getCurrentEnum().getAppStartYear();
		if(Validators.isEmpty(appStartYear)){
			appStartYear = currYear;
		}

		String showYearRange = null;
		// Trace: start S and current C give "S-C", and a start equal to C gives just "C"; if both
		// are empty, the range is "".
		if (appStartYear.equals(currYear)) {
			showYearRange = appStartYear;
		} else {
			showYearRange = appStartYear + "-" + currYear;
		}

		String appShortCopyRight;
		switch (getCurrentEnum()) {
		case UCAN:
		case YOUKEN:
			appShortCopyRight = "Copyright\u00a9 " + showYearRange + " VendorB.All Rights Reserved.";
			break;
		case XINGHUA:
			appShortCopyRight = "\u793a\u4f8b\u5b66\u6821\u7248\u6743\u6240\u6709";
			break;
		default:
			appShortCopyRight = "Copyright\u00a9 " + showYearRange + " VendorA.All Rights Reserved.";
			break;
		}
		return appShortCopyRight;
	}

	public static String getCallPhone() {
		// UCAN and YOUKEN share one number; every other area gets the default.
		String appCallPhone = "4000-000-000";

		switch (getCurrentEnum()) {
		case UCAN:
		case YOUKEN:
			appCallPhone = "0000-00000000";
			break;
		}

		return appCallPhone;
	}

	public static int getMainBackground(Context context) {
		return context.getResources().getIdentifier(MAIN_BG_PRE + getAreaType(), "drawable", context.getPackageName());
	}

	public static int getLoginLogo(Context context) {
		return context.getResources().getIdentifier(LOGIN_LOGO_PRE + getAreaType(), "drawable", context.getPackageName());
	}

	public static int getEmailLogo(Context context) {
		return context.getResources().getIdentifier(EMAIL_LOGO_PRE + getAreaType(), "drawable", context.getPackageName());
	}

	public static int getAboutLogo(Context context) {
		return context.getResources().getIdentifier(ABOUT_PRE + getAreaType(), "drawable", context.getPackageName());
	}

	public static String getWeixinAppId(Context context) {
		// These four getters read build-specific string resources through the caller's Context and
		// do not depend on currentEnum.
		return context.getResources().getString(R.string.wxId);
	}

	public static String getWxPayId(Context context) {
		return context.getResources().getString(R.string.wxPayId);
	}

	public static String getWxMerchantId(Context context) {
		return context.getResources().getString(R.string.wxMerchantId);
	}

	public static String getQQAppId(Context context) {
		return context.getResources().getString(R.string.qqId);
	}

	public static String getStaticDomain() {
		// UCAN and YOUKEN share one file domain and the rest share the other; getProtocolUrl
		// builds on this value.
		String staticDomain = "http://file.vendor-a.example";
		switch (getCurrentEnum()) {
		case UCAN:
		case YOUKEN:
			staticDomain = "http://file.vendor-b.example";
			break;
		default:
			break;
		}
		return staticDomain;
	}

	public static String getUpdateString() {
		// Listed areas get "<area>_android"; anything else, including WEIKE, keeps
		// "weike_android".
		String appVersionCheckName = "weike_android";
		switch (getCurrentEnum()) {
		case UCAN:
			appVersionCheckName = "ucan_android";
			break;
		case YOUKEN:
			appVersionCheckName = "youken_android";
			break;
		case GUANKONG:
			appVersionCheckName = "guankong_android";
			break;
		case CUSTOM:
			appVersionCheckName = "custom_android";
			break;
		case CHENGDE:
			appVersionCheckName = "chengde_android";
			break;
		case XIZANG:
			appVersionCheckName = "xizang_android";
			break;
		case QIANXI:
			appVersionCheckName = "qianxi_android";
			break;
		case BINJIANG:
			appVersionCheckName = "binjiang_android";
			break;
		case JILIN:
			appVersionCheckName = "jilin_android";
			break;
		case SHANXIOA:
			appVersionCheckName = "shanxiOA_android";
			break;
		case XINGHUA:
			appVersionCheckName = "xinghua_android";
			break;
		case LANZHOU:
			appVersionCheckName = "lanzhou_android";
			break;
		case SONGPAN:
			appVersionCheckName = "songpan_android";
			break;
		}
		return appVersionCheckName;
	}

	/**
	 * 转换公众平台地址
	 * 
	 * @param contentUrl
	 */
	public static String changePublicUrl(String contentUrl) {
		String publicUrl = contentUrl;
		// Rewrites only for UCAN or YOUKEN with non-empty input, replacing every occurrence of one
		// host with the other; null or empty input, and any other area, returns the argument
		// unchanged.
		if ((getCurrentEnum() == AreaTypeEnum.UCAN || getCurrentEnum() == AreaTypeEnum.YOUKEN)
				&& !TextUtils.isEmpty(contentUrl)) {
			publicUrl = contentUrl.replace("mp.portal.vendor-a.example", "mp.vendor-b.example");
		}

		return publicUrl;
	}

	public static String getQAUrl(String url) {
		// Default trace: base "B" gives "B/help.htm?mapType=-100&device=1". Areas that have a case
		// ignore url entirely, so only WEIKE, GUANKONG, BINJIANG and areas without a case use the
		// caller's base.
		String qaUrl = url + "/help.htm?mapType=-100&device=1";
		switch (getCurrentEnum()) {
			case UCAN:
				qaUrl = "https://file.vendor-b.example/weike/help/uCanFrequentQA.html";
				break;
			case YOUKEN:
				qaUrl = "https://file.vendor-b.example/weike/help/youkenFrequentQA.html";
				break;
			case CUSTOM:
				qaUrl = "http://file.vendor-a.example/weike/help/customFrequentQA.html";
				break;
			case CHENGDE:
				qaUrl = "http://file.vendor-a.example/weike/help/chengdeFrequentQA.html";
				break;
			case XIZANG:
				qaUrl = "http://file.vendor-a.example/weike/help/xizangFrequentQA.html";
				break;
			case QIANXI:
				qaUrl = "http://file.vendor-a.example/weike/help/qianxiFrequentQA.html";
				break;
			case JILIN:
				qaUrl = "http://file.vendor-a.example/weike/help/jilinFrequentQA.html";
				break;
			case SHANXIOA:
				qaUrl = "http://file.vendor-a.example/weike/help/shanxiOAFrequentQA.html";
				break;
			case XINGHUA:
				qaUrl = "http://file.vendor-a.example/weike/help/xinghuaFrequentQA.html";
				break;
			case LANZHOU:
				qaUrl = "http://file.vendor-a.example/weike/help/lanzhouFrequentQA.html";
				break;
			case SONGPAN:
				qaUrl = "http://file.vendor-a.example/weike/help/songpanFrequentQA.html";
				break;
		}
		return qaUrl;
	}

	public static String getProtocolUrl() {
		// Every branch builds on getStaticDomain(), so UCAN and YOUKEN pages come from their own
		// domain; WEIKE, GUANKONG and BINJIANG fall back to the generic page.
		String protocolUrl = getStaticDomain() + "/weike/protocol.html";
		switch (getCurrentEnum()) {
			case UCAN:
				protocolUrl = getStaticDomain() + "/weike/ucanProtocol.html";
				break;
			case YOUKEN:
				protocolUrl = getStaticDomain() + "/weike/youkenProtocol.html";
				break;
			case CUSTOM:
				protocolUrl = getStaticDomain() + "/weike/customProtocol.html";
				break;
			case CHENGDE:
				protocolUrl = getStaticDomain() + "/weike/chengdeProtocol.html";
				break;
			case XIZANG:
				protocolUrl = getStaticDomain() + "/weike/xizangProtocol.html";
				break;
			case QIANXI:
				protocolUrl = getStaticDomain() + "/weike/qianxiProtocol.html";
				break;
			case JILIN:
				protocolUrl = getStaticDomain() + "/weike/jilinProtocol.html";
				break;
			case SHANXIOA:
				protocolUrl = getStaticDomain() + "/weike/shanxiOAProtocol.html";
				break;
			case XINGHUA:
				protocolUrl = getStaticDomain() + "/weike/xinghuaProtocol.html";
				break;
			case LANZHOU:
				protocolUrl = getStaticDomain() + "/weike/lanzhouProtocol.html";
				break;
			case SONGPAN:
				protocolUrl = getStaticDomain() + "/weike/songpanProtocol.html";
				break;
		}
		return protocolUrl;
	}

	public static boolean isSongpan() {
		boolean result = false;
		switch (getCurrentEnum()) {
			case SONGPAN:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}

	public static int getFooterLayout(){
		// UCAN and YOUKEN get their own footer layout resource; other areas use the common one.
		int layout = R.layout.frame_footer;
		switch (getCurrentEnum()) {
			case UCAN:
			case YOUKEN:
				layout = R.layout.frame_footer_ucan;
				break;
			default:
				break;
		}
		return layout;
	}

	public static String getTopName(String defaultName){
		String topText = defaultName;
		// For UCAN and YOUKEN, the caller's defaultName is ignored and the enum's name value is
		// shown instead.
		switch (getCurrentEnum()) {
			case UCAN:
			case YOUKEN:
				topText = getCurrentEnum().getNameValue();
				break;
			default:
				break;
		}
		return topText;
	}

	public static String[] getHomePageFooterText(boolean isShowNewHome){
		// Always returns seven labels in this fixed order, so callers can pick tabs by index 0 to
		// 6.
		String firstText = "\u6d88\u606f";
		String secondText = "\u5b66\u4e60";
		String threadText = "\u901a\u8baf\u5f55";
		String fourText = "\u6211";
		String fiveText = "\u5de5\u4f5c";
		String sixText = "\u5b66\u4e60";
		String sevenText = "\u9996\u9875";
		// UCAN and YOUKEN ignore isShowNewHome. For other areas, the non-new branch reassigns the
		// initial values, and the new-home branch rotates them by one place: the old index-6 label
		// moves to index 0 and each other label moves up one index.
		switch (getCurrentEnum()) {
			case UCAN:
			case YOUKEN:
				firstText  = "\u6d88\u606f";
				secondText = "\u9996\u9875";
				threadText = "\u901a\u8baf\u5f55";
				fourText   = "\u6211";
				fiveText   = "\u9996\u9875";
				sixText    = "\u9996\u9875";
				sevenText  = "\u9996\u9875";
				break;
			default:
				if(isShowNewHome){
					firstText = "\u9996\u9875";
					secondText = "\u6d88\u606f";
					threadText = "\u5b66\u4e60";
					fourText = "\u901a\u8baf\u5f55";
					fiveText = "\u6211";
					sixText  = "\u5de5\u4f5c";
					sevenText = "\u5b66\u4e60";
				}else{
					firstText = "\u6d88\u606f";
					secondText = "\u5b66\u4e60";
					threadText = "\u901a\u8baf\u5f55";
					fourText   = "\u6211";
					fiveText   = "\u5de5\u4f5c";
					sixText    = "\u5b66\u4e60";
					sevenText  = "\u9996\u9875";
				}
				break;
		}

		return new String[] {firstText, secondText, threadText, fourText,fiveText,sixText,sevenText};
	}

	/**
	 * 是否显示新版首页
	 */
	public static boolean isShowNewHome(){
		boolean isShowNewHome = false;
		// Only WEIKE, CHENGDE, XIZANG, QIANXI and BINJIANG get the new home page.
		switch (getCurrentEnum()) {
			case WEIKE:
			case CHENGDE:
			case XIZANG:
			case QIANXI:
			case BINJIANG:
				isShowNewHome = true;
				break;
			default:
				break;
		}
		return isShowNewHome;
	}

	/**
	 * 非登录状态的首页，调用对应接口时用到
	 */
	public static int getUnLoginMapType(){
		// Areas without a case, such as WEIKE, GUANKONG and CUSTOM, send 100; every listed area
		// has its own value.
		int mapType = 100;
		switch (getCurrentEnum()) {
			case UCAN:
				mapType = 216;
				break;
			case YOUKEN:
				mapType = 256;
				break;
			case CHENGDE:
				mapType = 225;
				break;
			case XIZANG:
				mapType = 259;
				break;
			case QIANXI:
				mapType = 254;
				break;
			case BINJIANG:
				mapType = 207;
				break;
			case JILIN:
				mapType = 215;
				break;
			case SHANXIOA:
				mapType = 228;
				break;
			case XINGHUA:
				mapType = 223;
				break;
			case LANZHOU:
				mapType = 230;
				break;
			case SONGPAN:
				mapType = 231;
				break;
		}
		return mapType;
	}

}
