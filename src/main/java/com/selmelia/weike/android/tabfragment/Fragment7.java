/*
 * Drives the home tab: a header with school logo and name, an auto-advancing banner pager, up to
 * three recommended apps, a grid of function modules capped at eight, a rotating panel of the
 * latest messages per category, and a pop-up quick menu. Banner and recommended-app data are
 * fetched from the server at most once per 360 minutes and cached in the notice store. Both
 * sections are always rendered from the local copy, whether the fetch succeeds, fails or is
 * skipped. The latest-message panel is rebuilt from local DAOs and caches 500 ms after each
 * refresh request, and the static lastMsgRefreshTime lets only the newest request run. A
 * CountDownTimer posts to viewHandler every three seconds to move the banner; touches and onPause
 * stop it. The hosting activity drives refreshes and exit handling through callByActivity
 * commands.
 */
package com.selmelia.weike.android.tabfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.ioc.ViewUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.AddressBookActivity;
import com.selmelia.weike.android.activity.AddressBookaddFriendActivity;
import com.selmelia.weike.android.activity.AttendanceActivity;
import com.selmelia.weike.android.activity.ClassGraduatedBookActivity;
import com.selmelia.weike.android.activity.NoticeCategoryActivity;
import com.selmelia.weike.android.activity.ScheduleActivity;
import com.selmelia.weike.android.activity.ScoreManageActivity;
import com.selmelia.weike.android.activity.ScoreManageFaActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassCircleActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassSendNoticeActivity;
import com.selmelia.weike.android.activity.clazzcircle.GraduateGuideActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.activity.mychild.MyChildListActivity;
import com.selmelia.weike.android.activity.myclass.MyClassActivity;
import com.selmelia.weike.android.activity.subscription.SubscriptionMsgListActivity;
import com.selmelia.weike.android.activity.unitnotice.UnitNoticeActivity;
import com.selmelia.weike.android.adapter.BannerAdapter;
import com.selmelia.weike.android.adapter.MBaseAdapter;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.IndexCodeConstants;
import com.selmelia.weike.android.db.AttendanceHistoryAdapter;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.db.StudyBaoFastDao;
import com.selmelia.weike.android.db.SubMsgDetailDaoAdapter;
import com.selmelia.weike.android.db.SubscriptionDaoAdapter;
import com.selmelia.weike.android.db.sysandappnotice.NoticeCategoryDaoAdapter;
import com.selmelia.weike.android.entity.Attendance;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.HomeLatestMsgCategory;
import com.selmelia.weike.android.entity.HomeLatestMsgItem;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.IndexFast;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.Student;
import com.selmelia.weike.android.entity.StudyBaoFast;
import com.selmelia.weike.android.entity.WebSettingConfig;
import com.selmelia.weike.android.entity.banner.BannerPic;
import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.entity.sysandappnotice.NoticeCategory;
import com.selmelia.weike.android.enums.CommandEnum;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.model.UserLogModel;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BaseActivityUtils;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.CacheUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.ListSortUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.SkinChooseUtil;
import com.selmelia.weike.android.util.TextViewHtmlUtil;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.view.MyGridView;
import com.zbar.lib.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment7 extends BaseFragment{

	private static final String TAG = Fragment7.class.getSimpleName();
	/**
	 * Quick-menu popup, replaced by every initQuickMenu call. Each menu entry dismisses it before
	 * starting its activity, and isCanExit checks whether it is showing.
	 */
	private PopupWindow popupWindowTop;
	/**
	 * Created in onCreate, started in onResume and cancelled in onPause. initViewPager also
	 * cancels it when there is only one dot.
	 */
	private CountDownTimer downTimer;
	/**
	 * One dot per banner, indexed like bannerList. GuidePageChangeListener maps page positions
	 * onto it with a modulo, so its length sets the dot cycle.
	 */
	private ImageView[] imageViews = null;
	/**
	 * Cleared while a finger is down or moving on the banner pager and set again on release, so
	 * timer ticks do not advance the banner under the user's finger.
	 */
	private boolean isContinue = true;

	@InjectView(R.id.banner_pager)
	private ViewPager bannerPager;

	@InjectView(R.id.viewGroup)
	private ViewGroup dotGroup;

	@InjectView(R.id.noticeViewPager)
	private RelativeLayout noticeViewPager;

	@InjectView(R.id.frameHead)
	private RelativeLayout frameHead;

	@InjectView(R.id.frameHeadText)
	private TextView headText;

	@InjectView(R.id.topPupopBtnArea)
	private LinearLayout rightArea;

	@InjectView(R.id.index)
	private RelativeLayout index;

	@InjectView(R.id.index_grid)
	private RelativeLayout indexGrid;

	@InjectView(R.id.appRecommend)
	private LinearLayout appRecommend;

	@InjectView(R.id.schoolIcon)
	private ImageView schoolIcon;

	private UserLogModel log = null;
	/**
	 * Replaced wholesale by loadLocalBanner with the list parsed from the cached JSON, then sorted
	 * by sequence.
	 */
	List<BannerPic> bannerList = new ArrayList<BannerPic>();
	@InjectView(R.id.latest_viewflipper)
	private AdapterViewFlipper latestFlipper;
	@InjectView(R.id.latest_msg_layout)
	private LinearLayout latestMsgLayout;
	/**
	 * Shared with LatestMsgAdapter by reference. initLatestMsgData clears and refills this same
	 * list in place, so the adapter sees new content after notifyDataSetChanged.
	 */
	private List<HomeLatestMsgCategory> latestMsgList = new ArrayList<HomeLatestMsgCategory>();
	private LatestMsgAdapter latestMsgAdapter = null;
	/**
	 * Set by callMsgRefresh and cleared in onStop or by command. A delayed refresh that runs while
	 * it is false does nothing.
	 */
	private boolean needRefresh = false;

	@InjectView(R.id.grid_module_layout)
	private MyGridView moduleLayout;

	private AppGridAdapter appGridAdapter = null;
	/**
	 * Static, so every instance of this fragment shares it. It holds the time of the newest
	 * refresh request; older pending requests compare against it and give up.
	 */
	private static long lastMsgRefreshTime = 0L;

	private HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
	private NoticeCategoryDaoAdapter noticeCategoryDaoAdapter = DBManager.getNoticeCategoryDaoAdapter();
	private AttendanceHistoryAdapter attendanceHistoryAdapter = DBManager.getAttendanceHistoryAdapter();
	private SubscriptionDaoAdapter subscriptionDaoAdapter = DBManager.getSubscriptionDaoAdapter();
	private SubMsgDetailDaoAdapter subMsgDetailDaoAdapter = DBManager.getSubMsgDetailDaoAdapter();
	private StudyBaoFastDao studyBaoFastDao = DBManager.getStudyBaoFastDao();

	//推荐应用
	private int width;
	/**
	 * Sizes computed in onCreate. width is the side of a square grid cell (a quarter of the screen
	 * after a 60-unit margin), imgWidth is the icon side, and dp14 is the inline image size in
	 * message text.
	 */
	private int imgWidth;
	private int dp14;
	@InjectView(R.id.appRecommend_area)
	private LinearLayout recommendArea;
	@InjectView(R.id.RightLayout)
	private LinearLayout rightLayout;
	@InjectView(R.id.horizontalView)
	private View horizontalView;
	@InjectView(R.id.verticalView)
	private View verticalView;
	@InjectView(R.id.RecommendOne)
	private RelativeLayout recommendO;
	@InjectView(R.id.recommend_icon_one)
	private ImageView recommendIconO;
	@InjectView(R.id.recommend_name_one)
	private TextView recommendNameO;
	@InjectView(R.id.recommend_describe_one)
	private TextView recommendDescribeO;
	@InjectView(R.id.RecommendTwo)
	private RelativeLayout recommendT;
	@InjectView(R.id.recommend_icon_two)
	private ImageView recommendIconT;
	@InjectView(R.id.recommend_name_two)
	private TextView recommendNameT;
	@InjectView(R.id.recommend_describe_two)
	private TextView recommendDescribeT;
	@InjectView(R.id.RecommendThree)
	private RelativeLayout recommendTh;
	@InjectView(R.id.recommend_icon_three)
	private ImageView recommendIconTh;
	@InjectView(R.id.recommend_name_three)
	private TextView recommendNameTh;
	@InjectView(R.id.recommend_describe_three)
	private TextView recommendDescribeTh;

	/**
	 * Passed together to ListSortUtils.sort in getSortAndLimitList, which pairs read with true and
	 * receiveTime with false by position.
	 */
	private String[] sortNameArr = {"read", "receiveTime"};
	private boolean[] isAscArr = {true, false};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // A duration of Long.MAX_VALUE makes the timer tick every 3000 ms for as long as it runs.
        // Each tick asks viewHandler to advance the banner unless a touch has paused it.
        downTimer = new CountDownTimer(Long.MAX_VALUE, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isContinue) {
                    viewHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFinish() {
                LogUtils.debug(TAG, "CountDownTimer onFinish");
            }
        };

		dp14 = (int) getContext().getResources().getDimension(R.dimen.dimen14dp);
		int screenWith = DisplayUtils.getDisplayMetrics().widthPixels;
		// Example: with a 1080-pixel-wide screen and getRealPx(60) returning 60, each grid cell is
		// (1080 - 60) / 4 = 255 pixels square.
		width = (int) ((screenWith - DisplayUtils.getRealPx(60)) / 4);
		imgWidth = (int) DisplayUtils.getRealPx(120);
        // Built once per fragment and passed to startOutApp when a recommended app has no local
        // code.
        log = new UserLogModel(getLoginedUser().getWebsiteConfig());

        LogUtils.debug(TAG, "onCreate end");
    }

    /**
     * Held weakly so the cached view does not keep itself alive; once it has been collected,
     * onCreateView inflates a new one.
     */
    protected WeakReference<View> mRootView; // 缓存Fragment view

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View childView;
        boolean needCreate = true;
        // On reuse the cached root is detached from its old parent first. A view can have only one
        // parent, so returning it while still attached would fail when the new container adds it.
        if (mRootView == null || mRootView.get() == null) {
            View view = inflater.inflate(R.layout.frame_home, container, false);
            mRootView = new WeakReference<View>(view);
        } else {
            needCreate = false;
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }

        if (needCreate) {
            LogUtils.debug(TAG, "onCreateView");
        }
        childView = mRootView.get();
        // Injection and initView run on every call, including reuse, so the header, quick menu and
        // server-backed sections are rebuilt each time the view is handed out.
        ViewUtils.inject(this, childView);
        initView();

        return childView;
    }
    
    /**
     * Header and quick menu are built synchronously. loadServerData may finish later, through HTTP
     * callbacks that fill the banner and recommendation areas.
     */
    @SuppressWarnings("deprecation")
	private void initView() {
    	initHeader();
		initQuickMenu();
		loadServerData();
	}
    
    private void initHeader() {
		int screenWidth = DisplayUtils.getDisplayMetrics().widthPixels;
		SkinChooseUtil.setHeadBackground(getContext(), LoginedUser.SKIN_DEFAULT, frameHead);
		// Caps the title at 60% of the screen width, e.g. 648 pixels on a 1080-pixel screen.
		headText.setMaxWidth((int) (screenWidth * 0.6));
		String logoUrl = getLoginedUser().getLogoPath();
		if(!Validators.isEmpty(logoUrl)){
			schoolIcon.setVisibility(View.VISIBLE);
			BitmapUtils.loadImg4Url(getContext(), schoolIcon, logoUrl, ImageEnums.AVATAR_SMALL_C);
		}else{
			schoolIcon.setVisibility(View.GONE);
		}

		// With a short name, the title sits right of the school icon. Without one, it shows the
		// area package name and is only centred vertically, so it sits 11 dp from the header's
		// left edge.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int dp11 = (int) DisplayUtils.getPxByDp(11);
		layoutParams.leftMargin = dp11;
		String shortName = getLoginedUser().getShortName();
		if(!Validators.isEmpty(shortName)){
			headText.setText(shortName);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.schoolIcon);
		}else {
			headText.setText(AreaPackageConfig.getCurrentEnum().getNameValue());
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		headText.setLayoutParams(layoutParams);
		
	}

	private void loadServerData() {
		getBannerData();
		getRecommendApp();
	}

	private void getBannerData() {
		// Refetches only when the stored update time plus 360 minutes lies before now; otherwise
		// the cached JSON is rendered directly. Example: a last update at 08:00 means no request
		// until after 14:00.
		long lastUpdateTime = getNoticeDB().getLongValue("index.banner.last.update.time");
		Date lastUpdateDate = new Date(lastUpdateTime);
		Date now = new Date();
		Date checkDate = DateUtils.addMinute(lastUpdateDate, 360);

		if (checkDate.before(now)) {
			BaseHttpTask httpTask = new BaseHttpTask(getContext(), false);
			httpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
				@Override
				public void successCallback(Results results) {
					// The timestamp is written only on success, so a failed request is retried on
					// the next call while the old cached banner is still shown.
					getNoticeDB().setLongValue("index.banner.last.update.time", System.currentTimeMillis());
					getNoticeDB().setStringValue("index_banner", (String) results.getObject());

					loadLocalBanner();
				}
			});
			httpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
				@Override
				public void failCallback(Results results) {
					loadLocalBanner();
				}
			});
			httpTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
				@Override
				public Object dataCallback(JSONObject dataJsonObject) throws JSONException {
					// The whole response object is kept as a JSON string. successCallback casts
					// results.getObject() back to String and stores it under index_banner.
					return dataJsonObject.toString();
				}
			});

			// Ticket, URL and form data are passed to execute as three Params, in that order.
			Params params = new Params(getLoginedUser().getTicket());
			String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/carousel/getCarouselPicture.htm";
			Params params2 = new Params(httpUrl);

			Map<String, String> mapData = new HashMap<String, String>();
			mapData.put("ownerType", getLoginedUser().getUserType().getValue() + "");
			Params params3 = new Params(mapData);
			httpTask.execute(params, params2, params3);
		} else {
			loadLocalBanner();
		}
	}
	
	private void getRecommendApp() {
		// Same six-hour throttle as the banner, with its own timestamp key.
		long lastUpdateTime = getNoticeDB().getLongValue("index.recommend.app.update.time");
		Date lastUpdateDate = new Date(lastUpdateTime);
		Date now = new Date();
		Date checkDate = DateUtils.addMinute(lastUpdateDate, 360);
		
		if (checkDate.before(now)) {
			BaseHttpTask httpTask = new BaseHttpTask(getContext(), false);
			httpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
				@Override
				public void successCallback(Results results) {
					// Success only records the time. The list shown is then read back from
					// studyBaoFastDao, so the screen always reflects the local store.
					getNoticeDB().setLongValue("index.recommend.app.update.time", System.currentTimeMillis());
					initLocalAppData();
				}
			});
			httpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
				@Override
				public void failCallback(Results results) {
					initLocalAppData();
				}
			});
			httpTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
				@Override
				public Object dataCallback(JSONObject dataJsonObject) throws JSONException {
					// Teachers get isNew false and everyone else true. The flag goes to
					// JsonEntityUtils together with the user id and the notice store.
					boolean isNew;
					if (getLoginedUser().getUserType() == UserType.TEACHER) {
						isNew = false;
					}else {
						isNew = true;
					}
					return JsonEntityUtils.getStudyBaoRecommendList(dataJsonObject,getLoginedUser().getUserId(),isNew,getNoticeDB());
				}
			});
			
			Params params = new Params(getLoginedUser().getTicket());
			String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/app/getMyAppList.json";
			Params params2 = new Params(httpUrl);
			
			Map<String, String> mapData = new HashMap<String, String>();
			mapData.put("userId", getLoginedUser().getUserId());
			mapData.put("ownerType", getLoginedUser().getUserType().getValue() + "");
			mapData.put("schoolId", getLoginedUser().getSchoolId());
			Params params3 = new Params(mapData);
			httpTask.execute(params, params2, params3);
		} else {
			initLocalAppData();
		}
	}

	private void loadLocalBanner() {
		// When the parsed list is empty, the whole banner area is hidden instead of showing an
		// empty pager.
		bannerList = JsonEntityUtils.getIndexBanner(getNoticeDB().getStringValue("index_banner"));

		if (!Validators.isEmpty(bannerList)) {
			sortBannerList(bannerList);
			initViewPager(bannerList);
		} else {
			noticeViewPager.setVisibility(View.GONE);
		}
	}
	
	private void initLocalAppData() {
		// All recommendation views are hidden first, so a shorter list after a longer one leaves
		// no stale tiles. The count then picks one of three layouts, and items beyond the third
		// are ignored.
		List<StudyBaoFast> studyBaoFastList = studyBaoFastDao.findIndexRecommendList(getLoginedUser().getUserId());
		if (!Validators.isEmpty(studyBaoFastList)) {
			recommendArea.setVisibility(View.VISIBLE);
			recommendO.setVisibility(View.GONE);
			verticalView.setVisibility(View.GONE);
			rightLayout.setVisibility(View.GONE);
			recommendT.setVisibility(View.GONE);
			horizontalView.setVisibility(View.GONE);
			recommendTh.setVisibility(View.GONE);
			
			//判断几个
			if (studyBaoFastList.size() == 1) {
				//第一个
				recommendO.setVisibility(View.VISIBLE);
				// A single app fills the whole area, with wider name and description widths of 150
				// dp and 200 dp.
				recommendO.setBackgroundResource(R.drawable.img_index_app_bigs);
				initRecommend(recommendO, recommendNameO, recommendDescribeO, 150, 200, recommendIconO, studyBaoFastList.get(0));
			}else if (studyBaoFastList.size() == 2) {
				//前两个
				recommendO.setVisibility(View.VISIBLE);
				recommendO.setBackgroundResource(R.drawable.img_index_app_big);
				verticalView.setVisibility(View.VISIBLE);
				rightLayout.setVisibility(View.VISIBLE);
				recommendT.setVisibility(View.VISIBLE);
				recommendT.setBackgroundResource(R.drawable.img_index_app_big02);
				// With two apps, the second tile's name and icon params are edited in place: the
				// icon is pinned bottom-right with 14 dp margins.
				RelativeLayout.LayoutParams layoutParamsNametwo = (RelativeLayout.LayoutParams) recommendNameT.getLayoutParams();
				layoutParamsNametwo.setMargins((int)DisplayUtils.getPxByDp(8), (int)DisplayUtils.getPxByDp(20), 0, 0);
				RelativeLayout.LayoutParams layoutParamsIcontwo = (RelativeLayout.LayoutParams) recommendIconT.getLayoutParams();
				layoutParamsIcontwo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParamsIcontwo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParamsIcontwo.setMargins(0, 0, (int)DisplayUtils.getPxByDp(14), (int)DisplayUtils.getPxByDp(14));
				initRecommend(recommendO, recommendNameO, recommendDescribeO, 120, 120, recommendIconO, studyBaoFastList.get(0));
				initRecommend(recommendT, recommendNameT, recommendDescribeT, 120, 120, recommendIconT, studyBaoFastList.get(1));
			}else if (studyBaoFastList.size() >= 3) {
				//前三个
				recommendO.setVisibility(View.VISIBLE);
				recommendO.setBackgroundResource(R.drawable.img_index_app_big);
				verticalView.setVisibility(View.VISIBLE);
				rightLayout.setVisibility(View.VISIBLE);
				recommendT.setVisibility(View.VISIBLE);
				recommendT.setBackgroundResource(R.drawable.img_index_app_small01);
				RelativeLayout.LayoutParams layoutParamsNametwo = (RelativeLayout.LayoutParams) recommendNameT.getLayoutParams();
				layoutParamsNametwo.setMargins((int)DisplayUtils.getPxByDp(8), (int)DisplayUtils.getPxByDp(10), 0, 0);
				// With three or more apps, the second icon gets fresh 50 dp params centred
				// vertically. These replace the bottom-right rules set by the two-app layout.
				RelativeLayout.LayoutParams layoutParamsIcontwo = new RelativeLayout.LayoutParams((int)DisplayUtils.getPxByDp(50), (int)DisplayUtils.getPxByDp(50));
				layoutParamsIcontwo.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParamsIcontwo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParamsIcontwo.setMargins(0, 0, (int)DisplayUtils.getPxByDp(12), 0);
				recommendIconT.setLayoutParams(layoutParamsIcontwo);
				horizontalView.setVisibility(View.VISIBLE);
				recommendTh.setVisibility(View.VISIBLE);
				recommendTh.setBackgroundResource(R.drawable.img_index_app_small02);
				initRecommend(recommendO, recommendNameO, recommendDescribeO, 120, 120, recommendIconO, studyBaoFastList.get(0));
				initRecommend(recommendT, recommendNameT, recommendDescribeT, 100, 100, recommendIconT, studyBaoFastList.get(1));
				initRecommend(recommendTh, recommendNameTh, recommendDescribeTh, 100, 100, recommendIconTh, studyBaoFastList.get(2));
			}
			
		}else {
			recommendArea.setVisibility(View.GONE);
		}
	}
	
	private void initRecommend(RelativeLayout recommend, TextView recommendName,TextView recommendDescribe, int widthName, int widthDescribe, ImageView recommendIcon, final StudyBaoFast studyBaoFast) {
		// Widths are given in dp and converted here, so callers pass 150, 120 or 100 rather than
		// pixels.
		recommendName.getLayoutParams().width = (int)DisplayUtils.getPxByDp(widthName);
		recommendDescribe.getLayoutParams().width = (int)DisplayUtils.getPxByDp(widthDescribe);
		recommendName.setText(studyBaoFast.getAppName());
		recommendDescribe.setText(studyBaoFast.getRemark());
		BitmapUtils.loadImg4Url(getContext(), recommendIcon, studyBaoFast.getAppLogo(),ImageEnums.AVATAR_SMALL);
		
		// The app record is captured as final, so each tile opens its own app on click.
		recommend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initRecommendOnClickListener(studyBaoFast);
			}
		});
	}
	private void initRecommendOnClickListener(final StudyBaoFast studyBaoFast) {
		// Teachers always take the code-or-external path. Other users first try the app's info
		// URL.
		if (getLoginedUser().getUserType() == UserType.TEACHER) {
			//老师
			initOldStudy(studyBaoFast);
		}else {
			//非老师
			initNewStudy(studyBaoFast);
		}
		
		// Written after routing, so initNewStudy still sees the state from before this click.
		// Example: the first click on an app with fee type 0 sends showDetail=1; every later click
		// sends 0.
		getNoticeDB().setBooleanValue(studyBaoFast.getAppId(), true);
	}
	private void initNewStudy(StudyBaoFast studyBaoFast) {
		//非老师
		if (!Validators.isEmpty(studyBaoFast.getInfoUrl())) {
			// showDetail is 1 only for fee type 0 apps that have not been clicked before.
			int showDetail = 0;
			boolean isClick = getNoticeDB().getBooleanValue(studyBaoFast.getAppId());
			
			if (studyBaoFast.getFeeType() == 0 && !isClick) {
				showDetail = 1;
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId" , getLoginedUser().getUserId());
			params.put("appId" , studyBaoFast.getAppId());
			params.put("mapType",getLoginedUser().getMapType()+ "");
			params.put("deviceType", "1");
			params.put("showDetail", String.valueOf(showDetail));
			// t carries the current time in milliseconds, so each opened URL differs from the
			// last.
			params.put("t",String.valueOf(System.currentTimeMillis()));
			String url = getContext().appendParams(studyBaoFast.getInfoUrl(), params);
			
			// Bar visibility, bar colour and custom-back behaviour from the app record reach the
			// web page through the bundle, under param.navigation.settings.
			WebSettingConfig webSettingConfig = new WebSettingConfig(studyBaoFast.isBarHidden(),studyBaoFast.getBarColor());
			webSettingConfig.setCustomBack(studyBaoFast.isCustomBack());
			Bundle bundle = new Bundle();
			bundle.putSerializable("param.navigation.settings", webSettingConfig);
			
			CommonWebViewActivity.showWebViewPageByUrl(getContext(), url, bundle, true);
		}else {
			// Without an info URL, the non-teacher path falls back to the teacher path.
			initOldStudy(studyBaoFast);
		}
	}
	private void initOldStudy(StudyBaoFast studyBaoFast) {
		// A non-empty code means a built-in module: the user id and type are saved to preferences
		// before startLocalApp. Otherwise startOutApp is used with the shared log model.
		if (!Validators.isEmpty(studyBaoFast.getCode())) {
			PreferenceModel preferenceModel = getPreferenceModel();
			preferenceModel.putString("xsyyUserId", getLoginedUser().getUserId());
			preferenceModel.putInt("xsyyOwnerTyp", getLoginedUser().getUserType().getValue());
			
			startLocalApp(studyBaoFast.getCode());
		}else {
			startOutApp(log, studyBaoFast,false);
		}
	}

	private void initViewPager(List<BannerPic> bannerList) {
		LogUtils.info(TAG,"initViewPager");
		// Old dots are removed first because initViewPager runs again whenever the view is rebuilt
		// and the banner reloads.
		dotGroup.removeAllViews();
		List<View> views = new ArrayList<View>();

		if (!Validators.isEmpty(bannerList)) {
			noticeViewPager.setVisibility(View.VISIBLE);
			LogUtils.debug(TAG, "轮播图片数：" + bannerList.size());
			imageViews = new ImageView[bannerList.size()];
			// Each non-null banner adds one dot, with the first drawn as selected. A page is added
			// only when the banner's image URL is non-empty.
			for (int i = 0; i < bannerList.size(); i++) {
				final BannerPic bannerPic = bannerList.get(i);

				if (bannerPic != null) {
					ImageView dotImageView = new ImageView(getContext());
					LinearLayout.LayoutParams dotparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					dotparams.rightMargin = (int)DisplayUtils.getPxByDp(5);
					dotImageView.setLayoutParams(dotparams);
					imageViews[i] = dotImageView;

					if (i == 0) {
						imageViews[i].setBackgroundResource(R.drawable.banner_bot_sel);
					} else {
						imageViews[i].setBackgroundResource(R.drawable.banner_bot);
					}

					dotGroup.addView(imageViews[i]);

					String picUrl = bannerPic.getImgUrl();

					if (!Validators.isEmpty(picUrl)) {
						final String linkUrl = bannerPic.getClickUrl();
						LogUtils.info(TAG,"picUrl : "+picUrl);
						LogUtils.info(TAG,"getContext : "+getContext());

						initImage(bannerPic, picUrl, linkUrl, views);
					}
				}
			}
			
			// With exactly two banners, a second pair of pages is appended, giving four pages for
			// two dots. onPageSelected's modulo then maps page 2 to dot 0 and page 3 to dot 1.
			if (bannerList.size() == 2) {
				for (int i = 0; i < 2; i++) {
					final BannerPic bannerPic = bannerList.get(i);
					String picUrl = bannerPic.getImgUrl();
					final String linkUrl = bannerPic.getClickUrl();
					initImage(bannerPic, picUrl, linkUrl, views);
				}
			}
			
			// A single dot means a single banner, so the dots are hidden and the timer is
			// cancelled to stop auto-advancing.
			if (dotGroup.getChildCount() == 1) {
				dotGroup.setVisibility(View.GONE);
				downTimer.cancel();
			} else {
				dotGroup.setVisibility(View.VISIBLE);
			}
		} else {
			noticeViewPager.setVisibility(View.GONE);
		}

		// A new adapter and new listeners are set on every call, even when the list is empty.
		bannerPager.setAdapter(new BannerAdapter(views));
		bannerPager.setOnPageChangeListener(new GuidePageChangeListener());
		bannerPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogUtils.debug(TAG, "setOnTouchListener:"+event.getAction());
				// Returning false leaves the event to the pager, so swiping still works; the
				// listener only toggles isContinue.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						isContinue = false;
						break;
					case MotionEvent.ACTION_UP:
						isContinue = true;
						break;
					default:
						isContinue = true;
						break;
				}
				return false;
			}
		});
	}

	/**
	 * 初始化图片，增加点击监听
	 *
	 * @param bannerPic
	 * @param picUrl
	 * @param linkUrl
	 * @param views
	 */
	private void initImage(final BannerPic bannerPic, String picUrl, final String linkUrl, List<View> views) {
		// Each page stretches its image with FIT_XY. A click opens the link in the common web view
		// only when the link is non-empty.
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ScaleType.FIT_XY);
		BitmapUtils.loadImg4Url(getContext(), imageView, picUrl, ImageEnums.BANNER_M);
		views.add(imageView);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.info(TAG,"picUrl : "+linkUrl);
				if (!Validators.isEmpty(linkUrl)) {
					CommonWebViewActivity.showWebViewPageByUrl(getContext(), linkUrl,true);
				}
			}
		});
	}

	/**
	 * Keeps the dot row in step with the pager. Only onPageSelected does more than log.
	 */
	private final class GuidePageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
			LogUtils.debug(TAG, "onPageScrollStateChanged:"+arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			LogUtils.debug(TAG, "onPageSelected:"+arg0);
			// The modulo folds page positions past the dot count back onto the dots, e.g. page 5
			// with 2 dots selects dot 1. Every other dot is reset to the plain drawable.
			arg0 = arg0 % imageViews.length;
			
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[arg0].setBackgroundResource(R.drawable.banner_bot_sel);

				if (arg0 != i) {
					imageViews[i].setBackgroundResource(R.drawable.banner_bot);
				}
			}
		}
	}

	private void initQuickMenu() {
		// The popup is 3.5 times this 80-unit width. The menu layout is inflated fresh on each
		// call, which is how REFRESH_FUNCTION_MODULE_LIST rebuilds it.
		int px80 = (int) DisplayUtils.getRealPx(80);
		LinearLayout quick_menu = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.quick_menu_top, null);
		final View line1 = quick_menu.findViewById(R.id.topLine1);
		final View line2 = quick_menu.findViewById(R.id.topLine2);
		final View line3 = quick_menu.findViewById(R.id.topLine3);
		quick_menu.findViewById(R.id.topLine4);
		final View line5 = quick_menu.findViewById(R.id.topLine5);

		// Darkens an entry while pressed and restores a lighter grey on release. Returning false
		// lets the click listener still fire.
		OnTouchListener bgChangeOnTouchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.parseColor("#ff545454"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.parseColor("#f9606060"));
				}
				return false;
			}
		};

		//==================第一行===================
		final LinearLayout fatongzhi = (LinearLayout) quick_menu.findViewById(R.id.top_quick_fatongzhi);
		// Both first-row entries start hidden along with their dividers, and are shown only when
		// their conditions below hold.
		final LinearLayout chengjiguanli = (LinearLayout) quick_menu.findViewById(R.id.top_quick_cjgl);
		SkinChooseUtil.setViewTouchListener(bgChangeOnTouchListener, fatongzhi, chengjiguanli);
		fatongzhi.setVisibility(View.GONE);
		chengjiguanli.setVisibility(View.GONE);
		line1.setVisibility(View.GONE);
		line3.setVisibility(View.GONE);

		fatongzhi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindowTop.dismiss();
				Intent intent = new Intent();
				intent.setClass(getContext(), ClassSendNoticeActivity.class);
				intent.putExtra("isMulSel", true);

				// Opens the notice screen in multi-select mode with every class id and class name
				// of the user.
				String classId = BaseActivityUtils.getAllClassId(getLoginedUser());
				intent.putExtra("groupId", classId);

				String className = BaseActivityUtils.getAllClassName(getLoginedUser());
				intent.putExtra("groupName", className);
				getContext().startActivity(intent);
			}
		});

		chengjiguanli.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindowTop.dismiss();
				Intent intent = new Intent();
				intent.setClass(getContext(), ScoreManageFaActivity.class);
				getContext().startActivity(intent);
			}
		});

		// Sending notices needs a teacher with the class-notice switch on and at least one class.
		// The score entry depends only on its own switch.
		if (getLoginedUser().getUserType() == UserType.TEACHER && AreaPackageConfig.isShowClassNotice(getContext(),getLoginedUser()) 
				&& !Validators.isEmpty(getLoginedUser().getClassList())) {
			fatongzhi.setVisibility(View.VISIBLE);
			line1.setVisibility(View.VISIBLE);
		}
		if (AreaPackageConfig.isShowSendScore(getContext(),getLoginedUser())) {
			chengjiguanli.setVisibility(View.VISIBLE);
			line3.setVisibility(View.VISIBLE);
		}


		//==================第二行===================
		//二维码扫描
		LinearLayout saoyisao = (LinearLayout) quick_menu.findViewById(R.id.top_quick_saoyisao);
		//群聊
		LinearLayout qunliao = (LinearLayout) quick_menu.findViewById(R.id.top_quick_qunliao);
		//添加好友
		LinearLayout addFriend = (LinearLayout) quick_menu.findViewById(R.id.top_quick_addFriend);
		//单位通知
		final LinearLayout commenNotice = (LinearLayout) quick_menu.findViewById(R.id.top_quick_common);
		// The same entry is labelled as a unit notice for teachers and as a school notice for
		// everyone else. It is shown if either notice switch is on.
		final TextView commenWord = (TextView) quick_menu.findViewById(R.id.commen_word);

		SkinChooseUtil.setViewTouchListener(bgChangeOnTouchListener, saoyisao, addFriend, qunliao);
		commenNotice.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);

		if (getLoginedUser().getUserType() == UserType.TEACHER) {
			commenWord.setText("单位通知");
		} else {
			commenWord.setText("学校通知");
		}
		if(AreaPackageConfig.isShowUnitNotice(getContext(),getLoginedUser()) 
				|| AreaPackageConfig.isShowSchoolNotice(getContext(), getLoginedUser())){
			commenNotice.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
		}

		commenNotice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindowTop.dismiss();
				Intent intent = new Intent();
				intent.setClass(getContext(), UnitNoticeActivity.class);
				intent.putExtra("param.current.tab", 0);
				intent.putExtra("param.toId", getLoginedUser().getUserId());
				getContext().startActivity(intent);

			}
		});

		// The group-chat entry and its divider line5 follow the user type; line2 stays with the
		// notice entry above.
		if (getLoginedUser().getUserType() == UserType.TEACHER) {
			qunliao.setVisibility(View.VISIBLE);
			line5.setVisibility(View.VISIBLE);
		} else {
			qunliao.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);
		}
		
		saoyisao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindowTop.dismiss();
				Intent intent = new Intent(getContext(), CaptureActivity.class);
				// Started for a result on the context, with Fragment1.RESULT_SAOYISAO as the
				// request code.
				getContext().startActivityForResult(intent, Fragment1.RESULT_SAOYISAO);
			}
		});
		
		addFriend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindowTop.dismiss();
				Intent intent = new Intent();
				intent.setClass(getContext(), AddressBookaddFriendActivity.class);
				getContext().startActivity(intent);
			}
		});

		qunliao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindowTop.dismiss();
				Intent intent = new Intent();
				intent.setClass(getContext(), AddressBookActivity.class);
				getContext().startActivity(intent);
			}
		});

		int popupWidth = (int) (px80 * 3.5);

		popupWindowTop = new PopupWindow(quick_menu, popupWidth, LayoutParams.WRAP_CONTENT, true);

		// A background drawable, here transparent, is what lets a PopupWindow react to outside
		// touches and dismiss itself.
		popupWindowTop.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.color_transparent));
		
		// 这里设定点击外面事件有效
		 popupWindowTop.setOutsideTouchable(true);
		
		 popupWindowTop.setAnimationStyle(R.style.top_popupwindow_anim);

		rightArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindowTop != null) {
					int dp54 = (int) DisplayUtils.getPxByDp(getContext(), 54);
					int statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());
					int xOffset = (int) (DisplayUtils.getPxByDp(getContext(), 25) - DisplayUtils.getPxByDp(getContext(), 19));
					// Anchored at the top right of the index layout. The x offset from the right
					// is 25 dp - 19 dp = 6 dp; the y offset is 54 dp plus the status bar height.
					popupWindowTop.showAtLocation(index, Gravity.TOP | Gravity.RIGHT, xOffset, dp54 + statusBarHeight);
				}
			}
		});

	}

	private void initLatestMsg(final long refreshTime) {
		// The 500 ms delay lets bursts of requests collapse: only the runnable whose refreshTime
		// still equals the static lastMsgRefreshTime proceeds. Example: requests at 1000 and 1200
		// ms post two runnables; when the first runs, 1000 < 1200 and it returns, so only the
		// second rebuilds the panel.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtils.debug(TAG, "最新消息模块,refreshTime="+refreshTime+"，lastMsgRefreshTime="+lastMsgRefreshTime);
				if (!needRefresh) {
					LogUtils.debug(TAG, "最新消息模块不需要刷新");
					return;
				}
				if (refreshTime < lastMsgRefreshTime) {
					LogUtils.debug(TAG, "当前刷新时间小于需要刷新的时间，不需要刷新");
					return;
				}

				LogUtils.debug(TAG, "最新消息模块准备组装数据");
				initLatestMsgData();
				String json = JSONArray.toJSONString(latestMsgList);
				LogUtils.debug(TAG, "最新消息json--"+json);

				LogUtils.debug(TAG, "刷新最新消息模块");
				LogUtils.debug(TAG, "latestMsgList.size()--"+latestMsgList.size());
				// An empty result hides the panel and stops flipping.
				if (Validators.isEmpty(latestMsgList)) {
					latestMsgLayout.setVisibility(View.GONE);
					latestFlipper.stopFlipping();
					return;
				}
				latestMsgLayout.setVisibility(View.VISIBLE);
				// The adapter is created once; later refreshes notify it with the same list
				// object.
				if (latestMsgAdapter == null) {
					latestMsgAdapter = new LatestMsgAdapter(latestMsgList);
					latestFlipper.setAdapter(latestMsgAdapter);
				}else {
					latestMsgAdapter.notifyDataSetChanged(latestMsgList);
				}

				// With one category the flipper stays still; with two or more it rotates
				// automatically.
				if (latestMsgList.size() <= 1) {
					LogUtils.debug(TAG, "只有一种类型，不滚动");
					latestFlipper.stopFlipping();
				}else {
					LogUtils.debug(TAG, "多种类型，开始滚动");
					latestFlipper.setAutoStart(true);
					latestFlipper.startFlipping();
				}
			}
		}, 500);
	}

	/**
	 * Categories are appended in a fixed order, which is the order the flipper shows them: class,
	 * school, score, subscriptions, system, app and attendance. The first three need isJxhdEnable,
	 * scores are skipped for teachers, and attendance is added only for parents.
	 */
	private void initLatestMsgData() {
		//清空数据
		latestMsgList.clear();

		//班级通知  学校通知  成绩  必须开启家校互动才有
		if (getLoginedUser().isJxhdEnable()) {
			getClassNotice();
			
			getSchoolNotice();

			if (getLoginedUser().getUserType() != UserType.TEACHER) {
				getScoreNotice();
			}
		}

		//公众号
		getPublicNotice();
		
		//系统消息  应用消息
		getAppAndSysNotice(NewMsgTypeEnum.SYS_NOTICE.getValue());
		getAppAndSysNotice(NewMsgTypeEnum.APP_NOTICE.getValue());

		//考勤  只有家长才有此条数据
		if (getLoginedUser().getUserType() == UserType.PARENT) {
			getAttendanceNotice();
		}
	}

	/**
	 * Returns at most the first two items after sorting by the paired fields in sortNameArr and
	 * isAscArr. Empty input yields an immutable empty list, and a sort failure is printed and the
	 * unsorted list used. Longer lists give a subList view backed by srcList; five items give
	 * items 0 and 1.
	 */
	@SuppressWarnings("rawtypes")
	private List<HomeLatestMsgItem> getSortAndLimitList(List<HomeLatestMsgItem> srcList){
		List<HomeLatestMsgItem> list;

		if (Validators.isEmpty(srcList)) {
			list = Collections.emptyList();
		}else {
			try {
				ListSortUtils.sort(srcList, sortNameArr, isAscArr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			list = srcList;
			if (srcList.size() > 2) {
				list = srcList.subList(0, 2);
			}
		}

		return list;
	}

	private void getClassNotice(){
		// Reads this user's class-circle entries from the home-page store. Each entry makes one
		// item, and the category is added only if at least one item passes the filters.
		List<HomePageMsg> classList = homePageMsgListDaoAdapter.getHomePageByType(getLoginedUser().getUserId(),
				NewMsgTypeEnum.BANJIQUAN.getValue());
		if (Validators.isEmpty(classList)) {
			LogUtils.debug(TAG, "没有班级圈消息");
		}else {
			String json = JSONArray.toJSONString(classList);
			LogUtils.debug(TAG, "最新班级通知json--"+json);

			HomeLatestMsgCategory classCategory = new HomeLatestMsgCategory();
			List<HomeLatestMsgItem> classItems = new ArrayList<HomeLatestMsgItem>();

			for (HomePageMsg homePageMsg : classList) {
				if (homePageMsg == null || Validators.isEmpty(homePageMsg.getContent())) {
					continue;
				}

				String content = homePageMsg.getContent();
				// Drops everything up to the first ':' unless it is the first character:
				// 'Ann:hello' becomes 'hello', while ':hello' is kept whole. Items left empty are
				// skipped.
				int index = content.indexOf(":");
				if (index > 0) {
					content = content.substring(index+1);
				}

				if (Validators.isEmpty(content)) {
					continue;
				}

				HomeLatestMsgItem item = new HomeLatestMsgItem();
				item.setId(homePageMsg.getContentId());

				int unReadState = 0;
				// The cache holds an unread state per content id. A missing entry, or a value that
				// is not an Integer, leaves the state at 0, which marks the item read. Example: a
				// cached 3 gives read 0 and the unread dot.
				Object cacheUnreadState = CacheUtils.getHomePageCache("nostatus_banjiquan" + homePageMsg.getContentId());
				if (cacheUnreadState == null) {
					unReadState = 0;
				} else {
					try {
						unReadState = (Integer) cacheUnreadState;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				item.setRead(unReadState == 0? 1 : 0);

				// Joins the title and the trimmed text with a full-width colon. A missing modify
				// time is replaced by the current time.
				item.setContent(homePageMsg.getTitle() + "："+content);
				item.setReceiveTime(homePageMsg.getModifyTime() == null? new Date() : homePageMsg.getModifyTime());
				classItems.add(item);
			}

			if (Validators.isEmpty(classItems)) {
				return;
			}
			classItems = getSortAndLimitList(classItems);
			classCategory.setCategoryResId(R.drawable.img_index_news_bjtz);
			classCategory.setType(NewMsgTypeEnum.BANJIQUAN.getValue());
			classCategory.setMsgList(classItems);
			latestMsgList.add(classCategory);
		}
	}
	private void getSchoolNotice(){
		List<HomePageMsg> schoolList = homePageMsgListDaoAdapter.getHomePageByType(getLoginedUser().getUserId(),
				NewMsgTypeEnum.NOTICE.getValue());
		if (Validators.isEmpty(schoolList)) {
			LogUtils.debug(TAG, "没有单位通知消息");
		}else {
			String json = JSONArray.toJSONString(schoolList);
			LogUtils.debug(TAG, "最新单位通知json--"+json);

			HomeLatestMsgCategory schoolCategory = new HomeLatestMsgCategory();
			List<HomeLatestMsgItem> schoolItems = new ArrayList<HomeLatestMsgItem>();

			for (HomePageMsg homePageMsg : schoolList) {
				// Unlike class notices, school entries with empty content are kept, and the
				// content is shown in full after the title.
				if (homePageMsg == null) {
					continue;
				}

				HomeLatestMsgItem item = new HomeLatestMsgItem();
				item.setId(homePageMsg.getContentId());

				int unReadState = 0;
				// Unread state comes from the noread_num key family, which score and subscription
				// items use too.
				Object cacheUnreadState = CacheUtils.getHomePageCache("noread_num" + homePageMsg.getContentId());
				if (cacheUnreadState == null) {
					unReadState = 0;
				} else {
					try {
						unReadState = (Integer) cacheUnreadState;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				item.setRead(unReadState == 0? 1 : 0);
				item.setContent(homePageMsg.getTitle() + "："+ homePageMsg.getContent());

				Date receiveTime = homePageMsg.getModifyTime() == null?
						new Date() : homePageMsg.getModifyTime();
				item.setReceiveTime(receiveTime);

				schoolItems.add(item);
			}

			if (Validators.isEmpty(schoolItems)) {
				return;
			}

			schoolItems = getSortAndLimitList(schoolItems);
			schoolCategory.setCategoryResId(R.drawable.img_index_news_dwtz);
			schoolCategory.setType(NewMsgTypeEnum.NOTICE.getValue());
			schoolCategory.setMsgList(schoolItems);
			latestMsgList.add(schoolCategory);
		}
	}
	private void getScoreNotice(){
		List<HomePageMsg> scoreList = homePageMsgListDaoAdapter.getHomePageByType(
				getLoginedUser().getUserId(), NewMsgTypeEnum.REPORT.getValue());

		if (Validators.isEmpty(scoreList)) {
			LogUtils.debug(TAG, "没有成绩消息");
		}else {
			String json = JSONArray.toJSONString(scoreList);
			LogUtils.debug(TAG, "最新成绩通知json--"+json);

			HomeLatestMsgCategory scoreCategory = new HomeLatestMsgCategory();
			List<HomeLatestMsgItem> scoreItems = new ArrayList<HomeLatestMsgItem>();

			for (HomePageMsg homePageMsg : scoreList) {
				if (homePageMsg == null) {
					continue;
				}

				HomeLatestMsgItem item = new HomeLatestMsgItem();
				item.setId(homePageMsg.getContentId());

				int unReadState = 0;
				Object cacheUnreadState = CacheUtils.getHomePageCache("noread_num" + homePageMsg.getContentId());
				if (cacheUnreadState == null) {
					unReadState = 0;
				} else {
					try {
						unReadState = (Integer) cacheUnreadState;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				item.setRead(unReadState == 0? 1 : 0);
				// Score items show their content without a title prefix.
				item.setContent(homePageMsg.getContent());

				Date receiveTime = homePageMsg.getModifyTime() == null?
						new Date() : homePageMsg.getModifyTime();
				item.setReceiveTime(receiveTime);

				scoreItems.add(item);
			}

			if (Validators.isEmpty(scoreItems)) {
				return;
			}

			scoreItems = getSortAndLimitList(scoreItems);
			scoreCategory.setCategoryResId(R.drawable.img_index_news_xjtz);
			scoreCategory.setType(NewMsgTypeEnum.REPORT.getValue());
			scoreCategory.setMsgList(scoreItems);
			latestMsgList.add(scoreCategory);
		}
	}
	private void getPublicNotice(){
		List<Subscription> subscriptionList = subscriptionDaoAdapter.getAppSubscriptionList(getLoginedUser().getUserId());

		if (Validators.isEmpty(subscriptionList)) {
			LogUtils.debug(TAG, "没有应用级别的公众号消息");
		}else {
			String json = JSONArray.toJSONString(subscriptionList);
			LogUtils.debug(TAG, "最新公众号通知json--"+json);

			HomeLatestMsgCategory publicCategory = new HomeLatestMsgCategory();
			List<HomeLatestMsgItem> publicItems = new ArrayList<HomeLatestMsgItem>();

			// Unread counts for all subscriptions are fetched once, as a map keyed by subscription
			// id. Ids not in the map count as 0.
			Map<String, Integer> map = subMsgDetailDaoAdapter.getAllUnReadNum(getLoginedUser().getUserId());

			for (Subscription subscription : subscriptionList) {
				if (subscription == null || Validators.isEmpty(subscription.getContent())) {
					continue;
				}
				
				
				HomeLatestMsgItem item = new HomeLatestMsgItem();
				item.setId(subscription.getId());
				
				int unreadNum = 0;
				Integer num = map.get(subscription.getId());
				if (num != null) {
					unreadNum = num.intValue();
				}
				
				// An entry counts as unread only when notifications are on for it and its unread
				// count is nonzero. With notifications off, it always shows as read.
				boolean isNotice = getNoticeDB().getNoticeState("notice:"+subscription.getId());
				if (isNotice) {
					item.setRead(unreadNum == 0? 1 : 0);
				}else {
					item.setRead(1);
				}
				
				// The name prefix is added only when a name exists; otherwise the content is shown
				// alone.
				String content = "";
				if (Validators.isEmpty(subscription.getName())) {
					if (Validators.isEmpty(subscription.getContent())) {
						content = "";
					}else {
						content = subscription.getContent();
					}
				}else {
					content = subscription.getName() + "："+subscription.getContent();
				}
				
				item.setContent(content);

				Date receiveTime = subscription.getUpdateTime() == null?
						new Date() : subscription.getUpdateTime();
				item.setReceiveTime(receiveTime);

				publicItems.add(item);
			}

			if (Validators.isEmpty(publicItems)) {
				return;
			}

			publicItems = getSortAndLimitList(publicItems);
			publicCategory.setCategoryResId(R.drawable.img_index_news_gzh);
			publicCategory.setType(NewMsgTypeEnum.SUBSCRIPTION.getValue());
			publicCategory.setMsgList(publicItems);
			latestMsgList.add(publicCategory);

		}
	}
	/**
	 * 系统消息 应用消息
	 */
	private void getAppAndSysNotice(int superType){
		// Serves both SYS_NOTICE and APP_NOTICE. The category defaults to the system icon and
		// type, and switches to the app ones when superType is APP_NOTICE. Each item's read state
		// follows its category's msgUnread count.
		List<NoticeCategory> list = null;
		HomeLatestMsgCategory category = new HomeLatestMsgCategory();
		list = noticeCategoryDaoAdapter.getHomeLatestNoticeCategory(getLoginedUser().getUserId(),superType);

		if (Validators.isEmpty(list)) {
			LogUtils.debug(TAG, "没有系统或应用消息");
		}else {
			String json = JSONArray.toJSONString(list);
			LogUtils.debug(TAG, "最新系统、应用消息通知json--"+json);

			List<HomeLatestMsgItem> msgItems = new ArrayList<HomeLatestMsgItem>();

			for (NoticeCategory noticeCategory : list) {
				if (noticeCategory == null) {
					continue;
				}

				HomeLatestMsgItem item = new HomeLatestMsgItem();
				item.setId(noticeCategory.getId());
				item.setContent(noticeCategory.getName() + "："+noticeCategory.getLastMsg());

				Date receiveTime = noticeCategory.getLastMsgTime() == null?
						new Date() : noticeCategory.getLastMsgTime();
				item.setReceiveTime(receiveTime);

				item.setRead(noticeCategory.getMsgUnread() == 0? 1 : 0);
				msgItems.add(item);
			}

			if (Validators.isEmpty(msgItems)) {
				return;
			}

			msgItems = getSortAndLimitList(msgItems);
			category.setCategoryResId(R.drawable.img_index_news_xtxx);
			category.setType(NewMsgTypeEnum.SYS_NOTICE.getValue());
			if (superType == NewMsgTypeEnum.APP_NOTICE.getValue()) {
				category.setCategoryResId(R.drawable.img_index_news_zy);
				category.setType(NewMsgTypeEnum.APP_NOTICE.getValue());
			}
			
			category.setMsgList(msgItems);
			latestMsgList.add(category);
		}
	}

	/**
	 * 考勤
	 */
	private void getAttendanceNotice(){
		// Builds at most one item: the newest attendance record among all children. It is shown
		// only when children exist and the attendance switch equals 1.
		List<Student> childList = getLoginedUser().getChildList();

		if (Validators.isEmpty(childList)) {
			LogUtils.debug(TAG, "没有孩子");
		}else if (getLoginedUser().getOpenAttendance() != 1) {
			LogUtils.debug(TAG, "考勤未开放");
		}else {
			List<Attendance> attendanceList = new ArrayList<Attendance>();
			for (Student student : childList) {
				// Records without a user id are dropped, since the item id and the name lookup
				// both rely on it.
				Attendance attendance = attendanceHistoryAdapter.getLastHistory(student.getId());
				
				if (attendance != null && attendance.getUserId() != null) {
					attendanceList.add(attendance);
				}
			}

			if (Validators.isEmpty(attendanceList)) {
				LogUtils.debug(TAG, "没有考勤信息");
			}else {

				// Orders records newest first. If either time is null, the comparator returns 1.
				Collections.sort(attendanceList,new Comparator<Attendance>() {
					@Override
					public int compare(Attendance lhs, Attendance rhs) {
						if(lhs.getAttTime() == null || rhs.getAttTime() == null){
							return 1;
						}

						//按时间倒序
						if(lhs.getAttTime().before(rhs.getAttTime())){
							return 1;
						}else if(lhs.getAttTime().after(rhs.getAttTime())){
							return -1;
						}else {
							return 0;
						}
					}
				});

				Attendance latest = attendanceList.get(0);

				if (latest == null || latest.getUserId() == null) {
					return;
				}

				HomeLatestMsgItem item = new HomeLatestMsgItem();
				item.setId(latest.getUserId());

				String name = "";
				// Prefixes the description with the child's name when the child is found;
				// otherwise only the description is shown.
				for (Student student : childList) {
					if (student != null && latest.getUserId().equals(student.getId())) {
						name = student.getName();
						break;
					}
				}

				item.setContent(Validators.isEmpty(name) ? latest.getDescription() : name +"："+ latest.getDescription());

				// Read state uses one unread counter per user from preferences, defaulting to 0,
				// not one per child. goToActivity resets it to 0.
				int unReadNum = (Integer) getPreferenceModel().getSystemProperties("attendance_unreadnum" + getLoginedUser().getUserId(), 0, Types.INTEGER);
				item.setRead(unReadNum == 0? 1 : 0);
				item.setReceiveTime(latest.getAttTime() == null? new Date() :latest.getAttTime());

				List<HomeLatestMsgItem> list = new ArrayList<HomeLatestMsgItem>();
				list.add(item);

				HomeLatestMsgCategory category = new HomeLatestMsgCategory();
				category.setCategoryResId(R.drawable.img_index_news_pakq);
				category.setType(NewMsgTypeEnum.ATTENDANCE.getValue());
				category.setMsgList(list);
				latestMsgList.add(category);
			}
		}
	}

	/** 按序号升序排列轮播图 */
	private void sortBannerList(List<BannerPic> list) {
		// Sorts ascending by sequence. Equal sequences keep their relative order, because
		// Collections.sort is stable.
		Collections.sort(list, new Comparator<BannerPic>() {
			@Override
			public int compare(BannerPic o1, BannerPic o2) {
				if (o1.getSequence() > o2.getSequence()) {
					return 1;
				} else if (o1.getSequence() < o2.getSequence()) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	/** 初始化功能模块 */
	private void initModuleData() {
		// Called only from the module-refresh command in callByActivity. The grid shows the list
		// from IndexCodeConstants and is hidden when that list is empty.
		List<IndexFast> indexList = IndexCodeConstants.getModuleList(getContext(), getLoginedUser());
		initAdapter(indexList);
	}

	private void initAdapter(List<IndexFast> list) {
		// The adapter is created for the first non-empty list; after that it only receives each
		// new list.
		if (!Validators.isEmpty(list)) {
			if (indexGrid != null) {
				indexGrid.setVisibility(View.VISIBLE);
			}
			if (appGridAdapter == null) {
				appGridAdapter = new AppGridAdapter(getContext(), list);
				moduleLayout.setAdapter(appGridAdapter);
			} else {
				appGridAdapter.notifyDataSetChanged(list);
			}
		} else {
			if (indexGrid != null) {
				indexGrid.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		LogUtils.debug(TAG, "onResume");
		super.onResume();
		// Restarting the timer here pairs with the cancel in onPause. Each resume also schedules a
		// latest-message refresh.
		downTimer.start();
		callMsgRefresh();
	}

	@Override
	public void onPause() {
		LogUtils.debug(TAG, "onPause");
		downTimer.cancel();
		if (latestFlipper != null) {
			latestFlipper.stopFlipping();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtils.debug(TAG, "onStop");
		// Clearing needRefresh makes any refresh still pending in the handler return early once
		// the fragment has stopped.
		clearMsgRefreshTag();
		super.onStop();
	}

	private void clearMsgRefreshTag() {
		LogUtils.debug(TAG, "清除最新消息刷新标志");
		needRefresh = false;
	}

	/**
	 * Each message moves the banner forward one page, but only after initViewPager has set an
	 * adapter. The no-argument Handler binds to the looper of the thread that creates the
	 * fragment.
	 */
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (bannerPager.getAdapter() != null) {
				bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Commands not handled here, and every handled command except EXIT, fall through to the base
	 * class. Module refresh also rebuilds the quick menu; if the old popup was showing, it is
	 * dismissed and the new one reopened with a simulated click on rightArea.
	 */
	@Override
	public boolean callByActivity(int command, Object... param) {
		LogUtils.debug(TAG, "command = " + command);
		if (CommandEnum.REFRESH_MSG_CALLBACK.getValue() == command) {
			callMsgRefresh();
		}else if (CommandEnum.CLEAR_REFRESH_LATEST_MSG_TAG.getValue() == command) {
			clearMsgRefreshTag();
		} else if (CommandEnum.REFRESH_FUNCTION_MODULE_LIST.getValue() == command) {
			initModuleData();
			boolean isShowingPop = false;
			if (popupWindowTop != null && popupWindowTop.isShowing()) {
				isShowingPop = true;
			}
			
			if (isShowingPop) {
				popupWindowTop.dismiss();
			}
			initQuickMenu();
			if (isShowingPop) {
				rightArea.performClick();
			}
		}else if (CommandEnum.EXIT.getValue() == command) {
			return isCanExit();
		}

		return super.callByActivity(command, param);
	}

	/**
	 * The first EXIT while the quick menu is open only closes the menu, tells MainActivity it may
	 * not exit yet, and returns false. Otherwise exiting is allowed.
	 */
	private boolean isCanExit() {
		boolean isExit = true;
		if (popupWindowTop != null && popupWindowTop.isShowing()) {
			popupWindowTop.dismiss();
			((MainActivity) getContext()).setCanExit(false);
			isExit = false;
		}else {
			((MainActivity) getContext()).setCanExit(true);
		}
		return isExit;
	}

	/**
	 * The flag and the static time are set before initLatestMsg captures the time, so this request
	 * is the one its own pending runnable finds equal.
	 */
	private void callMsgRefresh(){
		needRefresh = true;
		lastMsgRefreshTime = System.currentTimeMillis();
		initLatestMsg(lastMsgRefreshTime);
	}
	
	/**
	 * Each flipper page is one category: its icon plus a nested list of up to two messages.
	 */
	private class LatestMsgAdapter extends MBaseAdapter{
		private List<HomeLatestMsgCategory> latestMsgList;

		public LatestMsgAdapter(List<HomeLatestMsgCategory> latestMsgList) {
			this.latestMsgList = latestMsgList;
		}

		@Override
		public int getCount() {
			return Validators.isEmpty(latestMsgList)? 0 : latestMsgList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MsgViewHolder holder = null;
			final HomeLatestMsgCategory category = latestMsgList.get(position);
			if (category == null || Validators.isEmpty(category.getMsgList())) {
				return null;
			}

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_msg_category_item, null);
				holder = new MsgViewHolder();
				holder.categoryIv = (ImageView) convertView.findViewById(R.id.msgCategoryIv);
				holder.listView = (ListView) convertView.findViewById(R.id.msgListView);
				holder.itemAdapter = new MsgItemAdapter(category.getMsgList());
				holder.listView.setAdapter(holder.itemAdapter);

				convertView.setTag(holder);
			}else {
				holder = (MsgViewHolder) convertView.getTag();
				// Recycled pages reuse the nested adapter and only swap its list, so the inner
				// ListView keeps its adapter.
				if (holder.itemAdapter == null) {
					holder.itemAdapter = new MsgItemAdapter(category.getMsgList());
					holder.listView.setAdapter(holder.itemAdapter);
				}else {
					holder.itemAdapter.notifyDataSetChanged(category.getMsgList());
				}
			}

			holder.categoryIv.setImageResource(category.getCategoryResId());

			// Listeners are rebound on every getView, so a recycled view opens the category it now
			// shows. The whole page and each row lead to the same screen.
			convertView.setOnClickListener(new NoDoubleClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					goToActivity(category);
				}
			});

			holder.listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					goToActivity(category);
				}
			});

			return convertView;
		}

		/**
		 * The target screen is chosen by the integer category type, and the first message's id
		 * supplies the group, child or target id. Several cases reset the cache or preference that
		 * marked the category unread, so the next rebuild shows it as read. An unmatched type
		 * leaves the intent without a class; any exception from startActivity is printed, not
		 * thrown.
		 */
		private void goToActivity(HomeLatestMsgCategory category) {
			if (category == null || Validators.isEmpty(category.getMsgList())) {
				return;
			}
			
			HomeLatestMsgItem latestMsgItem = category.getMsgList().get(0);
			
			Intent intent = new Intent();
			intent.putExtra("isFromHomePage", true);
			switch (category.getType()) {
				//班级通知
				case 0 :
					intent.setClass(getContext(), ClassCircleActivity.class);
					intent.putExtra("groupId", latestMsgItem.getId());
					HomePageMsg homePageMsg = homePageMsgListDaoAdapter.getHomePageById(getLoginedUser().getUserId(), latestMsgItem.getId());
					intent.putExtra("groupName", homePageMsg == null ? "" : homePageMsg.getTitle());
					// Resetting the cached state to 0 is what getClassNotice later reads as read.
					CacheUtils.setHomePageCache("nostatus_banjiquan" + latestMsgItem.getId(), 0);
					break;

					//成绩
				case 3:
					intent.setClass(getContext(), ScoreManageActivity.class);
					// The child id is read from a cache entry keyed per user.
					String  toId = (String)CacheUtils.getObjectFromCache("report.lastest.child.id" + getLoginedUser().getUserId());
					intent.putExtra("toId", toId);
					CacheUtils.setHomePageCache("noread_num" + latestMsgItem.getId(), 0);
					break;

					//公众号
				case 4 :
					intent.setClass(getContext(), SubscriptionMsgListActivity.class);
					intent.putExtra("publicId", latestMsgItem.getId());
					CacheUtils.setHomePageCache("noread_num" + latestMsgItem.getId(), 0);
					break;

					//考勤
				case 5:
					intent.setClass(getContext(), AttendanceActivity.class);
					intent.putExtra("child_id", latestMsgItem.getId());
					getPreferenceModel().saveSystemProperties("attendance_unreadnum" + getLoginedUser().getUserId(), 0, Types.INTEGER);
					break;

					//校园消息
				case 6:
					intent.setClass(getContext(), UnitNoticeActivity.class);
					intent.putExtra("param.current.tab", 0);
					intent.putExtra("param.toId", latestMsgItem.getId());
					break;
		            //系统消息、应用消息
				case 8: case 9:
					intent.setClass(getContext(), NoticeCategoryActivity.class);
					intent.putExtra("notice_super_type", category.getType());
					break;

				default:  
					break;
			}

			try {
				getContext().startActivity(intent);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Replaces the held list and refreshes. In the one call shown, this is the same list
		 * object the adapter already holds.
		 */
		private void notifyDataSetChanged(List<HomeLatestMsgCategory> latestMsgList) {
			this.latestMsgList = latestMsgList;
			notifyDataSetChanged();
		}
	}

	/**
	 * Stored as each category page's tag, so a recycled page keeps its nested adapter.
	 */
	private static class MsgViewHolder {
		ImageView categoryIv;
		ListView listView;
		MsgItemAdapter itemAdapter;
	}

	/**
	 * Shows at most two rows, matching the two-item cap in getSortAndLimitList.
	 */
	private class MsgItemAdapter extends MBaseAdapter{
		private List<HomeLatestMsgItem> msgItemList;

		public MsgItemAdapter(List<HomeLatestMsgItem> msgItemList) {
			this.msgItemList = msgItemList;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (Validators.isEmpty(msgItemList)) {
				count = 0;
			}else if (msgItemList.size() <= 2) {
				count = msgItemList.size();

			}else {
				count = 2;
			}

			return count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MsgItemHolder holder = null;

			HomeLatestMsgItem msgItem = msgItemList.get(position);

			if (msgItem == null) {
				return null;
			}

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_msg_item, null);
				holder = new MsgItemHolder();
				holder.statusIv = (ImageView) convertView.findViewById(R.id.statusIv);
				holder.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
				holder.timeTv = (TextView) convertView.findViewById(R.id.timeTv);

				convertView.setTag(holder);
			}else {
				holder = (MsgItemHolder) convertView.getTag();
			}

			// read is 1 for a read item and 0 for an unread one, which gets the unread dot.
			holder.statusIv.setImageResource(msgItem.getRead() == 0?
					R.drawable.img_index_dot_xxtx_unread :R.drawable.img_index_dot_xxtx);
			// Content goes through TextViewHtmlUtil with dp14-sized inline images. The time is
			// formatted by DateUtils from receiveTime.
			TextViewHtmlUtil.setTextByBqImg(getContext(), holder.contentTv, msgItem.getContent(), dp14, dp14);
			holder.timeTv.setText(DateUtils.getMsgLatestTimeString(msgItem.getReceiveTime()));

			return convertView;
		}

		private void notifyDataSetChanged(List<HomeLatestMsgItem> msgItemList) {
			this.msgItemList = msgItemList;
			notifyDataSetChanged();
		}
	}

	private static class MsgItemHolder {
		ImageView statusIv;
		TextView contentTv;
		TextView timeTv;
	}

	/**
	 * Shows at most eight modules. getView still checks the position against the list size before
	 * binding.
	 */
	private class AppGridAdapter extends BaseAdapter {
		private List<IndexFast> fastList;
		private final Context context;

		private AppGridAdapter(Context context, List<IndexFast> fastList) {
			this.context = context;
			this.fastList = fastList;
		}

		@Override
		public int getCount() {
			int size = 0;
			if(Validators.isEmpty(fastList)){
				size = 0;
			}else {
				LogUtils.debug(TAG, "fastSize:"+fastList.size());
				if (fastList.size() <= 8) {
					size = fastList.size();
				}else {
					size = 8;
				}
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			return fastList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new GridViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.gridview_index_item, null);
				viewHolder.appLayout = (LinearLayout) convertView.findViewById(R.id.app_index_layout);
				viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
				viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GridViewHolder) convertView.getTag();
			}
			LogUtils.debug(TAG, "position:"+position+";listSize:"+fastList.size());
			if (position < fastList.size()) {

				final IndexFast fast = fastList.get(position);
				showAppInfoView(viewHolder, fast);
			}
			return convertView;
		}

		public void notifyDataSetChanged(List<IndexFast> fastList) {
			this.fastList = fastList;
			LogUtils.debug(TAG, "fastListSize:"+fastList.size());
			this.notifyDataSetChanged();
		}

		private void showAppInfoView(GridViewHolder viewHolder, final IndexFast fast) {
			// Cells are forced square at the width computed in onCreate, and icons at imgWidth. A
			// module with no picture shows icon_error.
			viewHolder.appLayout.getLayoutParams().width = width;
			viewHolder.appLayout.getLayoutParams().height = width;
			viewHolder.appIcon.getLayoutParams().width = imgWidth;
			viewHolder.appIcon.getLayoutParams().height = imgWidth;
			
			if (Validators.isEmpty(fast.getModulePic())) {
				viewHolder.appIcon.setImageResource(R.drawable.icon_error);
			}else {
				BitmapUtils.loadImg4Url(getContext(), viewHolder.appIcon, fast.getModulePic(), ImageEnums.IMAGE_N);
			}
			viewHolder.appName.setText(fast.getModuleName());
			viewHolder.appLayout.setOnClickListener(new NoDoubleClickListener() {

				@Override
				public void onNoDoubleClick(View v) {
					// Module type 1 opens its URL in a web view, with token, map type and
					// deviceType 1 appended. Other types are dispatched by code, and an unknown
					// code shows a toast asking to upgrade.
					if (fast.getModuleType() == 1) {
						String url = fast.getModuleUrl();
						if (!Validators.isEmpty(url)) {
							Map<String, String> params = new HashMap<String, String>();
							params.put("token", BaseActivityUtils.getUserToken(getLoginedUser()));
							params.put("mapType" , getLoginedUser().getMapType() +"");
							params.put("deviceType" , "1");
							url = getContext().appendParams(url, params);
							CommonWebViewActivity.showWebViewPageByUrl(getContext(), url);
						}
					} else {
						Intent intent = new Intent();
						intent.putExtra("isFromHomePage", true);
						if ("bjtz".equals(fast.getCode())) {
							List<Clazz> homeClassList = DBManager.getHomePageMsgListDaoAdapter().getAllClazzLists(getLoginedUser().getUserId(),getLoginedUser().isJxhdEnable());
							List<Clazz> classList = getLoginedUser().getClassList();
							// The class entry prefers the first class from the home-page store and
							// falls back to the user's class list. With neither, a toast is shown.
							if (Validators.isEmpty(classList) && Validators.isEmpty(homeClassList)) {
								ToastUtils.displayTextShort(getContext(), "您暂无班级");
							}else {
								String classId;
								String className;
								
								if (!Validators.isEmpty(homeClassList)) {
									classId = homeClassList.get(0).getId();
									className = homeClassList.get(0).getName();
								}else {
									classId = classList.get(0).getId();
									className = classList.get(0).getName();
								}
								
								intent.setClass(getContext(), ClassCircleActivity.class);
								intent.putExtra("groupId", classId);
								intent.putExtra("groupName", className);
								getContext().startActivity(intent);
							}

						} else if ("dwtz".equals(fast.getCode()) || "xxtz".equals(fast.getCode())) {
							intent.setClass(getContext(), UnitNoticeActivity.class);
							intent.putExtra("param.current.tab", String.valueOf(0));
							intent.putExtra("param.toId", getLoginedUser().getUserId());
							getContext().startActivity(intent);
						} else if ("fcj".equals(fast.getCode())) {//发成绩
							intent.setClass(getContext(), ScoreManageFaActivity.class);
							getContext().startActivity(intent);
						} else if ("cjd".equals(fast.getCode())) {
							intent.setClass(getContext(), ScoreManageActivity.class);
							intent.putExtra("toId", (String) CacheUtils.getObjectFromCache("report.lastest.child.id" + getLoginedUser().getUserId()));
							getContext().startActivity(intent);
						} else if ("wdbj".equals(fast.getCode())) {
							intent.setClass(getContext(), MyClassActivity.class);
							getContext().startActivity(intent);
						} else if ("wdhz".equals(fast.getCode())) {
							intent.setClass(getContext(), MyChildListActivity.class);
							getContext().startActivity(intent);
						} else if ("txl".equals(fast.getCode())) {
							intent.setClass(getContext(), NewContactActivity.class);
							getContext().startActivity(intent);
						} else if ("kcb".equals(fast.getCode())) {
							intent.setClass(getContext(), ScheduleActivity.class);
							getContext().startActivity(intent);
						} else if ("bjjnc".equals(fast.getCode())) {//班级纪念册
							// A per-user preferences file decides between the guide and the book.
							// isFirst defaults to true, so users without the flag see the guide.
							boolean isFirst = getContext().getSharedPreferences("graduate" + getLoginedUser().getUserId(), Context.MODE_PRIVATE).getBoolean("isFirst", true);
							if(isFirst){
								intent.setClass(getContext(), GraduateGuideActivity.class);
							}else{
								intent.setClass(getContext(), ClassGraduatedBookActivity.class);
							}
							getContext().startActivity(intent);
						}else if ("ydyy".equals(fast.getCode())) {
							// The order URL comes from the notice store; when it is empty, the
							// click does nothing.
							String orderUrl = getNoticeDB().getStringValue("study.order.url");
							if (!Validators.isEmpty(orderUrl)) {
								Map<String, String> params = new HashMap<String, String>();
								params.put("userId" , getLoginedUser().getUserId());
								params.put("mapType" , getLoginedUser().getMapType() +"");
								params.put("deviceType" , "1");
								orderUrl = getContext().appendParams(orderUrl, params);
								CommonWebViewActivity.showWebViewPageByUrl(getContext(), orderUrl);
							}
						} else {
							ToastUtils.displayTextShort(getContext(), "您的版本过低，请升级到最新版本。");
						}
					}
				}
			});

		}

	}

	private static class GridViewHolder {
		LinearLayout appLayout;
		ImageView appIcon;
		TextView appName;
	}

}
