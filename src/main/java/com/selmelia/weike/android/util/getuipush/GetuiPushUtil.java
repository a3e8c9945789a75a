/*
 * Builds and sends a push unbind request for the logged-in user. unBindPush first fills a map with
 * deviceType, pversion and userId. It then merges in the entries from exactly one vendor helper,
 * chosen by ROM type when other push services are supported and otherwise always the Getui helper.
 * Every helper puts the same vendor token into both puserId and channelId and adds its own
 * pushType. The ticket, URL and body are then handed to BaseHttpTask.execute.
 */
package com.selmelia.weike.android.util.getuipush;

import android.content.Context;

import com.coloros.mcssdk.PushManager;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.enums.PushModuleEnum;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.OSUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 个推工具类
 * 
 */
public class GetuiPushUtil {

	/**
	 * 解绑推送
	 */
	public static void unBindPush(Context context, LoginedUser loginedUser, PreferenceModel preferenceModel) {
		BaseHttpTask unBindTask = new BaseHttpTask(context, false);
		Params ticketParams = new Params(loginedUser.getTicket());
		// The endpoint is the user's configured etoh base URL with a fixed unbind path appended.
		String httpUrl = loginedUser.getWebsiteConfig().getEtohUrl() + "/push/unBind.htm";
		Params urlParams = new Params(httpUrl);
		Map<String, String> paramsMap = new HashMap<String, String>();

		paramsMap.put("deviceType", "1");
		paramsMap.put("pversion", AreaPackageConfig.getAppGetuiPversion());
		paramsMap.put("userId", loginedUser.getUserId());
		
		// When this is false, the Getui parameters are sent whatever the ROM is.
		boolean isSupportOtherPush = AreaPackageConfig.isSupportOtherPush();
		if(isSupportOtherPush) {
			//小米推送的参数
			if (OSUtils.getRomType() == OSUtils.ROM_TYPE.MIUI) {
				// The branches are tested in order and only the first match contributes
				// parameters.
				paramsMap.putAll(unBindMiui(context, loginedUser));
				//华为推送的参数
			} else if(OSUtils.getRomType() == OSUtils.ROM_TYPE.EMUI) {//华为（取消绑定）
				paramsMap.putAll(unBindEmui(preferenceModel));
				//魅族推送参数
			} else if(OSUtils.getRomType() == OSUtils.ROM_TYPE.FLYME){
				paramsMap.putAll(unBindFlyme(context));
			} else if(OSUtils.getRomType() == OSUtils.ROM_TYPE.OPPO
					&& PushManager.isSupportPush(context.getApplicationContext())){//OPPO
				LogUtils.debug("chench", "OPPO推送解绑");
				// A failed OPPO unregister is only logged, so the server unbind request is still
				// built and sent.
				try {
					PushManager.getInstance().unRegister();
				} catch (Exception e) {
					LogUtils.error("IllegalArgumentException", "OPPO推送解绑失败");
					e.printStackTrace();
				}
				paramsMap.putAll(unBindOppo(context));
			} else {//个推推送参数
				// This also covers an OPPO ROM where isSupportPush returned false.
				paramsMap.putAll(unBindGetui(context));
			}
		} else {//个推推送参数
			paramsMap.putAll(unBindGetui(context));
		}

		// The helper keys (puserId, channelId, pushType) never overlap the base keys, so putAll
		// adds entries and overwrites nothing.
		Params bodyParams = new Params(paramsMap);

		// The task receives the ticket, the URL and the body in this order.
		unBindTask.execute(ticketParams, urlParams, bodyParams);
	}
	
	/**
	 * 小米推送解绑
	 */
	private static Map<String,String> unBindMiui(Context context,LoginedUser loginedUser) {
		Map<String,String> paramsMap = new HashMap<String,String>();
		// The Xiaomi registration id serves as both puserId and channelId.
		paramsMap.put("puserId", MiPushClient.getRegId(context.getApplicationContext()));
		paramsMap.put("channelId", MiPushClient.getRegId(context.getApplicationContext()));
		paramsMap.put("pushType", String.valueOf(PushModuleEnum.XIAOMI.getValue()));
		// Besides building parameters, this also removes the Xiaomi alias that equals the user id,
		// passing null as the third argument.
		MiPushClient.unsetAlias(context.getApplicationContext(), loginedUser.getUserId(), null);
		return paramsMap;
	}
	
	/**
	 * 华为推送解绑
	 */
	private static Map<String,String> unBindEmui(PreferenceModel preferenceModel) {
		Map<String,String> paramsMap = new HashMap<String,String>();
		// If no Huawei token is stored, the default "" is sent as both ids.
		paramsMap.put("puserId", preferenceModel.getString("huawei_token",""));
		paramsMap.put("channelId", preferenceModel.getString("huawei_token",""));
		LogUtils.debug("TAG", "huaweiPushToken是:"+preferenceModel.getString("huawei_token",""));
		paramsMap.put("pushType", String.valueOf(PushModuleEnum.HUAWEI.getValue()));
		return paramsMap;	
	}
	
	/**
	 * 魅族推送解绑
	 */
	private static Map<String,String> unBindFlyme(Context context) {
		Map<String,String> paramsMap = new HashMap<String,String>();
		// The Meizu PushManager is fully qualified because the imported PushManager is the coloros
		// (OPPO) one.
		paramsMap.put("puserId", com.meizu.cloud.pushsdk.PushManager.getPushId(context.getApplicationContext()));
		paramsMap.put("channelId", com.meizu.cloud.pushsdk.PushManager.getPushId(context.getApplicationContext()));
		paramsMap.put("pushType", String.valueOf(PushModuleEnum.MEIZU.getValue()));
		return paramsMap;
	}
	
	/**
	 * oppo推送解绑
	 */
	private static Map<String,String> unBindOppo(Context context) {
		Map<String,String> paramsMap = new HashMap<String,String>();
		// The register ID is read after the caller has already invoked unRegister.
		paramsMap.put("puserId", PushManager.getInstance().getRegisterID());
		paramsMap.put("channelId", PushManager.getInstance().getRegisterID());
		paramsMap.put("pushType", String.valueOf(PushModuleEnum.OPPO.getValue()));
		return paramsMap;
	}
	
	/**
	 * 个推推送解绑
	 */
	private static Map<String,String> unBindGetui(Context context) {
		Map<String,String> paramsMap = new HashMap<String,String>();
		// The Getui PushManager is also fully qualified to avoid the clash with the imported
		// class.
		paramsMap.put("puserId", com.igexin.sdk.PushManager.getInstance().getClientid(context.getApplicationContext()));
		paramsMap.put("channelId", com.igexin.sdk.PushManager.getInstance().getClientid(context.getApplicationContext()));
		paramsMap.put("pushType", String.valueOf(PushModuleEnum.GETUI.getValue()));
		return paramsMap;
	}
}
