package com.selmelia.weike.android.tabfragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.ioc.ViewUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.AddressBookActivity;
import com.selmelia.weike.android.activity.AddressBookaddFriendActivity;
import com.selmelia.weike.android.activity.NoNetworkActivity;
import com.selmelia.weike.android.activity.ScoreManageFaActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassSendNoticeActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.activity.unitnotice.UnitNoticeActivity;
import com.selmelia.weike.android.adapter.ContentAreaAdapter;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.db.AttendanceHistoryAdapter;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.EtohUserDaoAdapter;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.db.SubMsgDetailDaoAdapter;
import com.selmelia.weike.android.db.SubscriptionDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgDetailDaoAdapter;
import com.selmelia.weike.android.entity.Attendance;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.MyCircle;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.Student;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.notice.Notice;
import com.selmelia.weike.android.entity.notice.NoticePic;
import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.enums.CommandEnum;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BadgeUtils;
import com.selmelia.weike.android.util.BaseActivityUtils;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.ContextUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ReceiverUtils;
import com.selmelia.weike.android.util.SkinChooseUtil;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.alterdialog.AdvertisementDialogUtils;
import com.selmelia.weike.android.view.NetworkBroadcastReceiver;
import com.selmelia.weike.android.view.pulltorefresh.PullToRefreshBase;
import com.selmelia.weike.android.view.pulltorefresh.PullToRefreshListView;
import com.zbar.lib.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quatenex.weixinserver.enums.MsgType;

import org.apache.commons.lang.StringUtils;

/**
 * "消息"模块的Fragment
 */
public class Fragment1 extends BaseFragment {

	private static final String TAG = Fragment1.class.getSimpleName();

	@InjectView(R.id.adv_pager)
	private ViewPager advPager;
	@InjectView(R.id.netWorkStatus)
	private ProgressBar netWorkStatus;
	@InjectView(R.id.no_msg_result)
	private RelativeLayout noMsgResult;
	@InjectView(R.id.message)
	private RelativeLayout message;
	@InjectView(R.id.contentArea)
	private PullToRefreshListView contentArea;
	@InjectView(R.id.viewGroup)
	private ViewGroup group;
	@InjectView(R.id.no_netWork)
	private RelativeLayout noNetWork;
	@InjectView(R.id.noticeLayout)
	private RelativeLayout noticeLayout;
	@InjectView(R.id.noticeImage)
	private ImageView noticeImage;
	@InjectView(R.id.noticeContent)
	private TextView noticeContent;
	@InjectView(R.id.noticeViewPager)
	private RelativeLayout noticeViewPager;
	@InjectView(R.id.noticeText)
	private TextView noticeText;
	@InjectView(R.id.noticeClose)
	private LinearLayout noticeClose;
	@InjectView(R.id.shadeLayer)
	private ImageView shadeLayer;
	@InjectView(R.id.frameHeadText)
	private TextView frameHeadText;
	@InjectView(R.id.frameHead)
	private RelativeLayout frameHead;
	@InjectView(R.id.schoolBadge)
	private ImageView schoolBadge;
	@InjectView(R.id.topPupopBtnArea)
	private LinearLayout topPupopBtn;
	@InjectView(R.id.noticeWord)
	private RelativeLayout noticeword;

	private ImageView[] imageViews = null;
	/**
	 * False while the user is touching the banner pager.
	 */
	private boolean isContinue = true;
	private List<HomePageMsg> homePageMsgList = Collections.emptyList();
	private int unreadNum = 0;
	private boolean isFirst = true;

	private Handler handler = new Handler();
	private PopupWindow popupWindowTop;
	private HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
	private SubscriptionDaoAdapter subscriptionDaoAdapter = DBManager.getSubscriptionDaoAdapter();
	private AttendanceHistoryAdapter attendanceHistoryAdapter = DBManager.getAttendanceHistoryAdapter();
	private EtohUserDaoAdapter etohUserDaoAdapter = DBManager.getEtohUserDaoAdapter();
	private SubMsgDetailDaoAdapter subMsgDetailDaoAdapter = DBManager.getSubMsgDetailDaoAdapter();
	private ListView listView;
	private CountDownTimer downTimer;
	private BroadcastReceiver networkReceiver;
	private Runnable runnable;
	public static final int RESULT_SAOYISAO = 123;

	private Notice notice;
	private ContentAreaAdapter contentAreaAdapter;
	private Dialog advertDialog;

	/**
	 * Weak so the fragment does not keep a discarded view tree alive.
	 */
	protected WeakReference<View> mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// A Long.MAX_VALUE duration makes this a practically endless 3-second ticker. It is
		// started in onResume and cancelled in onPause.
		downTimer = new CountDownTimer(Long.MAX_VALUE, 3000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Auto-advance only runs while the user is not touching the pager and the notice
				// has more than one picture.
				if (isContinue && (notice != null && (notice.getPictures() != null && notice.getPictures().size() > 1))) {
					viewHandler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onFinish() {
				LogUtils.debug(TAG, "CountDownTimer onFinish");
			}
		};
		// This runs before any view exists. The notice callbacks and setNotice check noticeLayout
		// for null to cope with that.
		loadServerData();
		LogUtils.debug(TAG, "onCreate end");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean needCreate = true;
		// The inflated root is cached weakly and reused while still alive. A view can only have
		// one parent, so it is removed from the old container first.
		if (mRootView == null || mRootView.get() == null) {
			View view = inflater.inflate(R.layout.frame_xx, container, false);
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

		View childView = mRootView.get();
		// Injection and initView run on every call, so listeners and adapters are rebuilt even
		// when the cached view is reused.
		ViewUtils.inject(this, childView);

		initView();

		// Placeholder shown until a notice provides content.
		noticeImage.setBackgroundResource(R.drawable.not_available_message);
		noticeContent.setText("暂无内容");

		// The network receiver is registered only on the first view creation. isFirst is cleared
		// in onResume, and the receiver is unregistered only in onDestroy.
		if (isFirst) {
			initReceiver();
			registerReceiver();
		}

		if (needCreate) {
			LogUtils.debug(TAG, "onCreateView end");
		}
		return childView;
	}

	@Override
	public void onResume() {
		LogUtils.debug(TAG, "onResume");
		super.onResume();
		if (shadeLayer != null) {
			shadeLayer.setVisibility(View.GONE);
		}

		boolean isNetworkOn = ContextUtils.hasNetwork(getContext());

		showNetWorkStatus(isNetworkOn);

		cancelAllNotification();

		refreshMessageList(false, true);
		downTimer.start();

		if (isFirst) {
			isFirst = false;
		}
	}

	@Override
	public void onDestroy() {
		LogUtils.debug(TAG, "onDestroy");
		super.onDestroy();
		unregisterReceiver();
		if (advertDialog != null) {
			advertDialog.dismiss();
		}
	}

	private void initViewPager() {
		LogUtils.info(TAG, "initViewPager");
		group.removeAllViews();

		final List<NoticePic> picLists = notice.getPictures();

		List<View> ivs = new ArrayList<View>();
		List<View> copies = new ArrayList<View>();
		if (!Validators.isEmpty(picLists)) {
			LogUtils.info("Fragment1", "轮播图片数=====" + picLists.size());
			// One dot slot per picture, in picture order. A dot is only added to the row when its
			// picture has a usable URL, and the first dot added is the highlighted one.
			imageViews = new ImageView[picLists.size()];
			for (int j = 0; j < picLists.size(); j++) {
				final NoticePic noticePic = picLists.get(j);
				if (noticePic != null) {
					ImageView dotImageView = new ImageView(schoolBadge.getContext());
					LinearLayout.LayoutParams dotparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					dotparams.rightMargin = 10;
					dotImageView.setLayoutParams(dotparams);
					imageViews[j] = dotImageView;
					if (group.getChildCount() == 0) {
						imageViews[j].setBackgroundResource(R.drawable.banner_dian_focus);
					} else {
						imageViews[j].setBackgroundResource(R.drawable.banner_dian_blur);
					}

					String picUrl = noticePic.getPicUrl();
					if (picUrl != null && !picUrl.equals("null") && !picUrl.equals("")) {
						group.addView(imageViews[j]);
						LogUtils.info(TAG, "picUrl : " + picUrl);
						LogUtils.info(TAG, "getContext : " + getContext());

						// Of two pictures each gets a second view too, kept in copies.
						for (int k = 0; k < (picLists.size() == 2 ? 2 : 1); k++) {
							ImageView imageview = new ImageView(schoolBadge.getContext());
							imageview.setScaleType(ImageView.ScaleType.FIT_XY);
							BitmapUtils.loadImg4Url(getContext(), imageview, picUrl, ImageEnums.IMAGE_N);
							(k == 0 ? ivs : copies).add(imageview);

							imageview.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (notice != null) {
										String linkUrl = noticePic.getLinkUrl();
										LogUtils.info(TAG, "picUrl : " + linkUrl);
										CommonWebViewActivity.showWebViewPageByUrl(getContext(), linkUrl, true);
									}
								}
							});
						}
					}
				}
			}

			// With exactly two pictures the pages on both sides of the shown one would be the same
			// view, so the pager gets both a second time: four pages, still two dots.
			if (ivs.size() == 2) {
				ivs.addAll(copies);
			}

			// One child means a single dot. The dot row is hidden and the ticker is stopped.
			if (group.getChildCount() == 1) {
				group.setVisibility(View.GONE);
				downTimer.cancel();
			} else {
				group.setVisibility(View.VISIBLE);
			}
		}

		advPager.setAdapter(new AdvAdapter(ivs));
		advPager.setOnPageChangeListener(new GuidePageChangeListener());
		advPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touch down and move pause auto-advance. Every other action resumes it. Returning
				// false lets the pager still handle the swipe.
				LogUtils.debug("wangqg:fragment1", "setOnTouchListener:" + event.getAction());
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

	private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			LogUtils.debug("wangqg:fragment1", "onPageScrollStateChanged:" + state);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			LogUtils.debug("wangqg:fragment1", "onPageSelected:" + position);
			// The row holds a dot for each shown picture, so the page modulo the dots is the shown
			// picture's dot, also when the pager holds each of two pictures twice.
			int current = position % group.getChildCount();
			for (int i = 0; i < group.getChildCount(); i++) {
				group.getChildAt(current).setBackgroundResource(R.drawable.banner_dian_focus);
				if (current != i) {
					group.getChildAt(i).setBackgroundResource(R.drawable.banner_dian_blur);
				}
			}
		}
	}

	private final class AdvAdapter extends PagerAdapter {
		private List<View> views = null;

		public AdvAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			LogUtils.debug(TAG, "AdvAdapter---destroyItem:" + ((ViewPager) container).getChildCount() + ":" + position + ":" + object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			int count = views.size();
			// Two or more banners report Integer.MAX_VALUE so the pager can keep swiping and
			// auto-advancing forward. Zero or one banner keeps the real count, so a single image
			// cannot scroll.
			if (count != 0 && count != 1) {
				count = Integer.MAX_VALUE;
			}
			return count;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			LogUtils.debug(TAG, "AdvAdapter---instantiateItem:" + position);
			// Maps the virtual position onto the real view list. With 3 views, position 7 gives
			// index 1.
			int index = position % views.size();
			View v = views.get(index);
			// destroyItem leaves views attached, and each view serves many positions. A view still
			// held by the pager must be detached before it is added again, or addView throws
			// because it already has a parent.
			ViewParent vp = v.getParent();
			if (vp != null) {
				ViewGroup parent = (ViewGroup) vp;
				parent.removeView(v);
			}
			((ViewPager) container).addView(v, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			return v;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The adapter is cleared in onDestroyView, so a tick arriving after that does nothing.
			if (advPager.getAdapter() != null) {
				// Always moves forward. With the virtual count this never reaches the end in
				// practice.
				advPager.setCurrentItem(advPager.getCurrentItem() + 1);
			}
			super.handleMessage(msg);
		}
	};

	private void initReceiver() {
		networkReceiver = new NetworkBroadcastReceiver(new NetworkBroadcastReceiver.NetworkCallback() {
			@Override
			public void callback(boolean flag) {
				LogUtils.debug(TAG, "Receiver:消息页面--网络连接通知");
				showNetWorkStatus(flag);
			}
		});
	}

	private void showNetWorkStatus(boolean flag) {
		if (noNetWork != null) {
			if (!flag) {
				noNetWork.setVisibility(View.VISIBLE);
			} else {
				noNetWork.setVisibility(View.GONE);
				// When the network returns, the stored notice is redisplayed.
				setNotice();
			}
		}
	}

	private void showSocketStatus(boolean flag) {
		if (netWorkStatus != null) {
			if (flag) {
				netWorkStatus.setVisibility(View.GONE);
			} else {
				netWorkStatus.setVisibility(View.VISIBLE);
			}
		}
	}

	private void registerReceiver() {
		ReceiverUtils.registerReceiver(getContext(), networkReceiver, "android.net.conn.CONNECTIVITY_CHANGE");
	}

	private void unregisterReceiver() {
		ReceiverUtils.unregisterReceiver(getContext(), networkReceiver);
	}

	private void initView() {
		initHeader();
		initTopQuickMenu();
		initNetWork();
		initNotice();
		initMessageList();
		refreshNotice();
	}

	/**
	 * 初始化学校抬头行
	 */
	private void initHeader() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (AreaPackageConfig.isShowNewHome()) {
			schoolBadge.setVisibility(View.GONE);
			topPupopBtn.setVisibility(View.GONE);
			frameHeadText.setText("消息");
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(getContext());
			int screenWidth = displayMetrics.widthPixels;
			// 设置head头
			SkinChooseUtil.setHeadBackground(getContext(), LoginedUser.SKIN_DEFAULT, frameHead);

			// The school name may take at most 60% of the screen width. For example, 1080 px gives
			// 648 px.
			frameHeadText.setMaxWidth((int) (screenWidth * 0.6));// head显示学校名称的最大宽度
			String logoUrl = getLoginedUser().getLogoPath();

			if (!Validators.isEmpty(logoUrl)) {
				schoolBadge.setVisibility(View.VISIBLE);
				BitmapUtils.loadImg4Url(getContext(), schoolBadge, logoUrl, ImageEnums.AVATAR_SMALL_C);
			} else {
				schoolBadge.setVisibility(View.GONE);
			}
			layoutParams.leftMargin = (int) DisplayUtils.getPxByDp(getContext(), 11);
			String shortName = getLoginedUser().getShortName();
			if (!Validators.isEmpty(shortName)) {
				frameHeadText.setText(shortName);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.schoolBadge);
			} else {
				frameHeadText.setText(AreaPackageConfig.getCurrentEnum().getNameValue());
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
		}
		frameHeadText.setLayoutParams(layoutParams);
	}

	private void initTopQuickMenu() {
		if (!AreaPackageConfig.isShowNewHome()) {
			int px80 = (int) DisplayUtils.getRealPx(80);
			LinearLayout quick_menu_top = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.quick_menu_top, null);

			View line1 = quick_menu_top.findViewById(R.id.topLine1);
			View line2 = quick_menu_top.findViewById(R.id.topLine2);
			View line3 = quick_menu_top.findViewById(R.id.topLine3);
			quick_menu_top.findViewById(R.id.topLine4);
			View line5 = quick_menu_top.findViewById(R.id.topLine5);

			View.OnTouchListener bgChangeOnTouchListener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Pressed and released colors for the menu rows. Returning false keeps click
					// handling.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.parseColor("#ff545454"));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.parseColor("#f9606060"));
					}
					return false;
				}
			};

			// 发通知
			LinearLayout fatongzhi = (LinearLayout) quick_menu_top.findViewById(R.id.top_quick_fatongzhi);
			// 成绩管理
			LinearLayout chengjiguanli = (LinearLayout) quick_menu_top.findViewById(R.id.top_quick_cjgl);

			SkinChooseUtil.setViewTouchListener(bgChangeOnTouchListener, fatongzhi, chengjiguanli);

			fatongzhi.setVisibility(View.GONE);
			chengjiguanli.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);

			fatongzhi.setOnClickListener(new View.OnClickListener() {// 发通知

						@Override
						public void onClick(View v) {
							popupWindowTop.dismiss();
							Intent intent = new Intent();
							intent.setClass(getContext(), ClassSendNoticeActivity.class);// 发送通知activity
							String classId = BaseActivityUtils.getAllClassId(getLoginedUser());
							intent.putExtra("groupId", classId);
							String className = BaseActivityUtils.getAllClassName(getLoginedUser());
							intent.putExtra("groupName", className);
							getContext().startActivity(intent);
						}
					});

			chengjiguanli.setOnClickListener(new View.OnClickListener() {// 成绩管理

				@Override
				public void onClick(View v) {
					popupWindowTop.dismiss();
					Intent intent = new Intent();
					intent.setClass(getContext(), ScoreManageFaActivity.class);
					getContext().startActivity(intent);
				}
			});

			// Send-notice appears only for teachers with class notices enabled who have at least
			// one class.
			if (getLoginedUser().getUserType() == UserType.TEACHER && AreaPackageConfig.isShowClassNotice(getContext(), getLoginedUser())) {
				if (!Validators.isEmpty(getLoginedUser().getClassList())) {
					fatongzhi.setVisibility(View.VISIBLE);
					line1.setVisibility(View.VISIBLE);
				}
			}
			if (AreaPackageConfig.isShowSendScore(getContext(), getLoginedUser())) {
				chengjiguanli.setVisibility(View.VISIBLE);
				line3.setVisibility(View.VISIBLE);
			}

			LinearLayout saoyisao = (LinearLayout) quick_menu_top.findViewById(R.id.top_quick_saoyisao);// 扫一扫
			LinearLayout qunliao = (LinearLayout) quick_menu_top.findViewById(R.id.top_quick_qunliao);// 群聊
			LinearLayout addFriend = (LinearLayout) quick_menu_top.findViewById(R.id.top_quick_addFriend);// 加好友
			LinearLayout commenNotice = (LinearLayout) quick_menu_top.findViewById(R.id.top_quick_common);// 单位/学校通知
			TextView commenWord = (TextView) quick_menu_top.findViewById(R.id.commen_word);

			SkinChooseUtil.setViewTouchListener(bgChangeOnTouchListener, saoyisao, qunliao, addFriend, commenNotice);

			commenNotice.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);

			if (getLoginedUser().getUserType() == UserType.TEACHER) {
				commenWord.setText("单位通知");
			} else {
				commenWord.setText("学校通知");
			}

			if (AreaPackageConfig.isShowUnitNotice(getContext(), getLoginedUser())
					|| AreaPackageConfig.isShowSchoolNotice(getContext(), getLoginedUser())) {
				commenNotice.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
			}

			commenNotice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindowTop.dismiss();
					Intent intent = new Intent();
					intent.setClass(getContext(), UnitNoticeActivity.class);// 单位通知
					intent.putExtra("param.current.tab", 0);// 接受通知tab
					intent.putExtra("param.toId", getLoginedUser().getUserId());
					getContext().startActivity(intent);
				}
			});

			if (getLoginedUser().getUserType() == UserType.TEACHER) {
				qunliao.setVisibility(View.VISIBLE);
				line5.setVisibility(View.VISIBLE);
			} else {
				qunliao.setVisibility(View.GONE);
				line5.setVisibility(View.GONE);
			}

			qunliao.setOnClickListener(new View.OnClickListener() {// 群聊

				@Override
				public void onClick(View v) {
					popupWindowTop.dismiss();
					Intent intent = new Intent();
					intent.setClass(getContext(), AddressBookActivity.class);
					getContext().startActivity(intent);
				}
			});

			addFriend.setOnClickListener(new View.OnClickListener() {// 加好友

						@Override
						public void onClick(View v) {
							popupWindowTop.dismiss();
							Intent intent = new Intent();
							intent.setClass(getContext(), AddressBookaddFriendActivity.class);
							getContext().startActivity(intent);
						}
					});

			saoyisao.setOnClickListener(new View.OnClickListener() {// 扫一扫

				@Override
				public void onClick(View v) {
					popupWindowTop.dismiss();
					Intent intent = new Intent(getContext(), CaptureActivity.class);
					// RESULT_SAOYISAO is used as the request code for the scan result.
					getContext().startActivityForResult(intent, RESULT_SAOYISAO);
				}
			});

			// The popup is 3.5 times the scaled 80 unit. For example, 120 px gives 420 px.
			int px280 = (int) (px80 * 3.5);// 280
			popupWindowTop = new PopupWindow(quick_menu_top, px280, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindowTop.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.color_transparent));
			popupWindowTop.setOutsideTouchable(true);
			popupWindowTop.setAnimationStyle(R.style.top_popupwindow_anim);
			// group header click 触发事件
			topPupopBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popupWindowTop != null) {
						int dp54 = (int) DisplayUtils.getPxByDp(getContext(), 54);

						int heigth = DisplayUtils.getStatusBarHeight(getContext());
						int errorDp = (int) (DisplayUtils.getPxByDp(getContext(), 25) - DisplayUtils.getPxByDp(getContext(), 19));
						// The popup opens below the status bar plus the 54dp header. The right
						// offset is 25dp-19dp = 6dp, or 12 px at density 2.
						popupWindowTop.showAtLocation(message, Gravity.TOP | Gravity.RIGHT, errorDp, dp54 + heigth);
					}
				}
			});
		}
	}

	private void initNetWork() {
		noNetWork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getContext(), NoNetworkActivity.class);
				getContext().startActivity(intent);
				getContext().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	private void initNotice() {
		noticeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (notice != null) {
					CommonWebViewActivity.showWebViewPageByUrl(getContext(), notice.getNoticeUrl(), true);
				}
			}
		});

		noticeClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The close flag is stored per user id.
				getNoticeDB().setNoticeClosed(getLoginedUser().getUserId(), true);
				noticeLayout.setVisibility(View.GONE);
			}
		});
	}

	private void initMessageList() {
		contentAreaAdapter = new ContentAreaAdapter(getContext(), homePageMsgList, new ContentAreaAdapter.DelMshListener() {

					@Override
					public void deleteMsg(HomePageMsg msgList) {
						delMsg(msgList);
					}
				}, new ContentAreaAdapter.SetTopListener() {
					@Override
					public void setTop(boolean isInTopArea, HomePageMsg homePageMsg) {
						ChangeTop(isInTopArea, homePageMsg);
					}
				}, getLoginedUser(), etohUserDaoAdapter, getNoticeDB(), getPreferenceModel());

		listView = contentArea.getRefreshableView();
		listView.setAdapter(contentAreaAdapter);
		contentArea.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		contentArea.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> arg0) {
				if (AreaPackageConfig.isShowNewHome()) {
					frameHeadText.setText("收取中");
				}
				// Refreshes after 600 ms, both the message list through the activity and the
				// notice.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						callActivity(CommandEnum.MSG_PULL_DOWN_REFRESH.getValue());
						getServerLatestNotice(false);
					}
				}, 600);
			}
		});

		// Posted so the scroll to the top happens after the list has been laid out.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}

	private void refreshNotice() {
		notice = ApplicationConfigHelper.getLastNoticeInfo(getNoticeDB());
		LogUtils.info(TAG, "refreshNotice--notice" + notice);
		if (notice == null) {
			LogUtils.info(TAG, "NoticeName :  null");
		} else {
			LogUtils.info(TAG, "NoticeName :  " + notice.getName());
			setNotice();
		}
	}

	private void setNotice() {
		if (notice != null && noticeLayout != null) {
			LogUtils.info(TAG, "notice : " + notice);
			String noticeTitle = notice.getName();
			String noticeType = notice.getNoticeType();

			long time = System.currentTimeMillis();
			boolean isInTime = false;
			// The notice only shows when the current time lies in [begin, end], both ends
			// inclusive, in epoch milliseconds.
			if (notice.getBeginTime() <= time && time <= notice.getEndTime()) {
				isInTime = true;
			}

			if (isInTime) {
				LogUtils.info(TAG, "noticeType : " + noticeType);
				// Type "2" is an advertisement, shown as a banner (showType 0) or a popup
				// (showType 1). Any other showType leaves the layout as it is.
				if (noticeType.equals("2")) {// 2:广告
					int showType = notice.getShowType();// 显示类型:0:焦点图,1:弹窗
					if (showType == 0) {
						// The banner stays away once this user has closed it.
						noticeLayout.setVisibility(getNoticeDB().getNoticeClosed(getLoginedUser().getUserId()) ? View.GONE : View.VISIBLE);
						noticeViewPager.setVisibility(View.VISIBLE);
						initViewPager();
						noticeLayout.setBackgroundColor(Color.parseColor("#dedede"));
						noticeText.setText("");
					} else if (showType == 1) {
						noticeLayout.setVisibility(View.GONE);

						boolean isClosed = getNoticeDB().getAdvertClosed();
						if (!isClosed) {
							// No dialog is shown on a finishing activity. A previous dialog is
							// dismissed first so repeated calls do not stack popups.
							if (!getContext().isFinishing()) {
								if (advertDialog != null) {
									advertDialog.dismiss();
								}
								advertDialog = AdvertisementDialogUtils.show(getContext(), false, notice.getUpperPicUrl(), notice.getUpperLinkUrl(),
										new AdvertisementDialogUtils.OkOnclickListner() {
											@Override
											public void onClick(View view, DialogInterface dialog, int which) {
												dialog.dismiss();
												CommonWebViewActivity.showWebViewPageByUrl(getContext(), notice.getUpperLinkUrl(), true);
												// Either button marks the advert closed. It
												// reappears only after a new notice id or a forced
												// update resets the flag.
												getNoticeDB().setAdvertClosed(true);
												advertDialog = null;
											}
										}, new AdvertisementDialogUtils.CancelOnclickListner() {
											@Override
											public void onClick(View view, DialogInterface dialog, int which) {
												dialog.dismiss();
												getNoticeDB().setAdvertClosed(true);
												advertDialog = null;
											}
										});
							}
						}
					}
				} else {
					// A text notice shows only when it has a title and this user has not closed
					// it.
					if (!Validators.isEmpty(noticeTitle) && !getNoticeDB().getNoticeClosed(getLoginedUser().getUserId())) {
						noticeLayout.setVisibility(View.VISIBLE);
						noticeText.setText(noticeTitle);
						noticeLayout.setBackgroundColor(Color.parseColor("#f5f5e6"));
						noticeViewPager.setVisibility(View.GONE);
					} else {
						noticeLayout.setVisibility(View.GONE);
					}
				}
			} else {
				noticeLayout.setVisibility(View.GONE);
			}
		}
	}

	private void loadServerData() {
		getServerLatestNotice(false);
	}

	private void getServerLatestNotice(final boolean isOnlyData) {
		final boolean hasNetWork = ContextUtils.hasNetwork(getContext());

		BaseHttpTask httpTask = new BaseHttpTask(getContext(), false);
		httpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
			@Override
			public void successCallback(Results result) {
				LogUtils.info(TAG, "result : " + result.getObject());
				notice = (Notice) result.getObject();
				// An empty or id-less notice is still stored so the cached last notice is
				// replaced, and the banner is hidden.
				if (notice == null || Validators.isEmpty(notice.getId())) {
					ApplicationConfigHelper.setLastNoticeInfo(getNoticeDB(), notice);
					if (noticeLayout != null) {
						noticeLayout.setVisibility(View.GONE);
					}
				} else {
					String loginUserId = getLoginedUser().getUserId();
					String noticeId = notice.getId();

					boolean needUpdate = ApplicationConfigHelper.getAdNeedUpdate(getContext());
					// Closed flags are only reset when the server returns a different notice id or
					// an update is forced. Otherwise the user's earlier close stays in effect and
					// nothing is redrawn.
					boolean isEqual = getNoticeDB().getNoticeId(loginUserId).equals(noticeId);
					LogUtils.info(TAG, "isEqual : " + isEqual + ", needUpdate : " + needUpdate);
					if (!isEqual || needUpdate) {
						getNoticeDB().setNoticeClosed(loginUserId, false);
						getNoticeDB().setAdvertClosed(false);
						getNoticeDB().setNoticeId(loginUserId, noticeId);
						ApplicationConfigHelper.setLastNoticeInfo(getNoticeDB(), notice);
						ApplicationConfigHelper.setAdNeedUpdate(getContext(), false);
						LogUtils.info(TAG, "isOnlyData : " + isOnlyData);
						// isOnlyData (REFRESH_NOTICE2) stores the notice without touching the UI.
						// REFRESH_NOTICE later shows it from storage.
						if (!isOnlyData) {
							setNotice();
						}
					}
				}
			}
		});
		httpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
			@Override
			public void failCallback(Results result) {
				// Without a network the banner is left as it was, because the no-network bar is
				// shown instead.
				if (hasNetWork && noticeLayout != null) {
					noticeLayout.setVisibility(View.GONE);
				}
			}
		});
		httpTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
			@Override
			public Object dataCallback(JSONObject jsonObject) throws JSONException {
				JSONObject object = jsonObject.getJSONObject("latestNotice");
				// A missing "latestNotice" object yields a null result, which the success callback
				// treats as no notice.
				return object == null ? null : JsonEntityUtils.getLatestNotice(object, getLoginedUser().getUserId());
			}
		});

		Params param1 = new Params(getLoginedUser().getTicket());
		Params param2 = new Params(getLoginedUser().getWebsiteConfig().getEtohUrl() + "/notice/latestNotice.htm");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("deviceType", "1");
		map.put("ownerType", String.valueOf(getLoginedUser().getUserType().getValue()));// 区分家长老师
		map.put("mapType", String.valueOf(getLoginedUser().getMapType()));// 区分客户端类型
		Params param3 = new Params(map);

		httpTask.execute(param1, param2, param3);
	}

	/**
	 * 刷新消息列表
	 * 
	 * @param isUpdated
	 * @param needRefreshBadge
	 *            :是否需要刷新Badge
	 */
	private void refreshMessageList(boolean isUpdated, boolean needRefreshBadge) {
		LogUtils.debug(TAG, "refreshMessageList--isUpdated：" + isUpdated);
		if (AreaPackageConfig.isShowNewHome()) {
			frameHeadText.setText("消息");
		}
		// 先从homePageMsgList表中取出消息
		homePageMsgList = homePageMsgListDaoAdapter.getHomePageMsgLists(getLoginedUser().getUserId(), getLoginedUser().isJxhdEnable());
		// 单聊、群聊的未读数取会话计数（关了提醒的不计），系统、应用消息取各类别未读数之和；角标和删除都按它算
		for (HomePageMsg m : homePageMsgList) {
			if (m.getType() == NewMsgTypeEnum.PERSON || m.getType() == NewMsgTypeEnum.GROUP) {
				boolean isShow = getNoticeDB().getNoticeState("notice:" + m.getContentId() + m.getType().getValue());
				m.setUnreadedNum(isShow ? getNoticeDB().getIntegerValue("conversation_count:" + m.getContentId()) : 0);
			} else if (m.getType() == NewMsgTypeEnum.SYS_NOTICE || m.getType() == NewMsgTypeEnum.APP_NOTICE) {
				m.setUnreadedNum(DBManager.getNoticeCategoryDaoAdapter().getSumNoticeCategoryUnread(getLoginedUser().getUserId(), m.getType().getValue()));
			}
		}
		// These entries are appended to the list the DAO returned, so that list must accept add.
		addSubscription();
		addAttendance();
		addCircle();

		// Pin times must be aligned before sorting, because the comparator orders by top time
		// first.
		updateTopTime(homePageMsgList);
		// The count is rebuilt from zero only when the badge is refreshed. Otherwise the previous
		// total is kept for delMsg.
		if (needRefreshBadge) {
			unreadNum = 0;
		}
		if (!Validators.isEmpty(homePageMsgList)) {
			if (needRefreshBadge) {
				for (HomePageMsg m : homePageMsgList) {
					if (m != null) {
						// Chat rows carry their conversation counter (0 with notifications off),
						// set where the list is read above.
						unreadNum += m.getUnreadedNum();
					}
				}
				// Attendance unread is added whenever the user has a child list, even if no
				// attendance entry was added.
				if (getLoginedUser().getChildList() != null) {
					unreadNum += (Integer) getPreferenceModel().getSystemProperties("attendance_unreadnum" + getLoginedUser().getUserId(), 0, Types.INTEGER);
				}
			}
			// 消息排序,置顶消息排在前,其次按照最后通信时间降序排列
			Collections.sort(homePageMsgList, new Comparator<HomePageMsg>() {
				@Override
				public int compare(HomePageMsg lhs, HomePageMsg rhs) {
					int com = 1;
					// Higher top time sorts first. Unpinned table rows store 0, so they tie here
					// and fall through to modify time, newest first. Rows without a modify time
					// go after those with one.
					if (lhs.getTopTime() < rhs.getTopTime()) {
						com = 1;
					} else if (lhs.getTopTime() > rhs.getTopTime()) {
						com = -1;
					} else if (lhs.getModifyTime() == null || rhs.getModifyTime() == null) {
						com = (lhs.getModifyTime() == null ? 1 : 0) - (rhs.getModifyTime() == null ? 1 : 0);
					} else if (!lhs.getModifyTime().before(rhs.getModifyTime())) {
						com = lhs.getModifyTime().after(rhs.getModifyTime()) ? -1 : 0;
					}
					return com;
				}
			});

			noMsgResult.setVisibility(View.GONE);
			if (contentArea != null) {
				contentArea.setVisibility(View.VISIBLE);
				if (contentArea.isRefreshing()) {
					contentArea.onRefreshComplete();
				}
				contentAreaAdapter.notifyDataSetChanged(homePageMsgList, getLoginedUser());
			}

		} else {
			noMsgResult.setVisibility(View.VISIBLE);
			// Callers passing true (REFRESH_MSG_CALLBACK and pin changes) skip this request, so an
			// empty list after a server fetch does not request again.
			if (!isUpdated) {
				LogUtils.debug(TAG, "数据为空时，无法下拉刷新，所以做了补偿措施，自动再调用刷新接口");
				callActivity(CommandEnum.MSG_PULL_DOWN_REFRESH.getValue());
			}
			if (contentArea != null) {
				if (contentArea.isRefreshing()) {
					contentArea.onRefreshComplete();
				}
				contentArea.setVisibility(View.GONE);
			}
		}

		if (needRefreshBadge) {
			// 右下角版本标记tab消息
			BadgeUtils.setOppoBadgeCount(getContext(), unreadNum);

			callActivity(CommandEnum.MSG_NEW.getValue(), unreadNum);
		}
		LogUtils.debug(TAG, "refreshMessageList end");
	}

	private void addSubscription() {
		Map<String, Integer> map = subMsgDetailDaoAdapter.getAllUnReadNum(getLoginedUser().getUserId());
		List<Subscription> subscriptionList = subscriptionDaoAdapter.getSubscriptionList(getLoginedUser().getUserId());
		String json = JSONArray.toJSONString(subscriptionList);
		LogUtils.debug(TAG, "公众号json：" + json);
		if (!Validators.isEmpty(subscriptionList)) {
			for (int i = 0; i < subscriptionList.size(); i++) {
				Subscription sub = subscriptionList.get(i);
				if (!StringUtils.isEmpty(sub.getContent())) {
					HomePageMsg h = new HomePageMsg();
					h.setUserId(getLoginedUser().getUserId());
					h.setHeadIcon(sub.getIconUrl());
					h.setTitle(sub.getName());
					int unreadNum = 0;
					Integer integer = map.get(sub.getId());
					if (integer != null) {
						unreadNum = integer;
					}
					// 公众号免打扰
					boolean isNotice = getNoticeDB().getNoticeState("notice:" + sub.getId());
					if (isNotice) {
						h.setUnreadedNum(unreadNum);
					} else {
						h.setUnreadedNum(0);
					}
					h.setContent(sub.getContent());
					h.setContentId(sub.getId());
					h.setModifyTime(sub.getUpdateTime());
					h.setType(NewMsgTypeEnum.SUBSCRIPTION);

					// Pin keys are "PTT"+id, "ATT" and "CTT"+id. updateTopTime and ChangeTop must
					// use the same keys.
					long topTime = getNoticeDB().getLongValue("PTT" + sub.getId());
					h.setTopTime(topTime);

					homePageMsgList.add(h);
				}
			}
		}
	}

	private void addAttendance() {
		ArrayList<Student> childList = getLoginedUser().getChildList();
		if (getLoginedUser().getOpenAttendance() == 1 && getLoginedUser().getUserType() == UserType.PARENT && !Validators.isEmpty(childList)) {
			// 添加平安考勤消息
			HomePageMsg hpm = new HomePageMsg();
			hpm.setUserId(getLoginedUser().getUserId());
			// Fixed content id for the single attendance entry, which is shared by all children.
			hpm.setContentId("11111111111");
			hpm.setTitle("平安考勤消息");
			hpm.setType(NewMsgTypeEnum.ATTENDANCE);
			long topTime = getNoticeDB().getLongValue("ATT");
			hpm.setTopTime(topTime);
			homePageMsgList.add(hpm);

			ArrayList<Attendance> as = new ArrayList<Attendance>();
			for (int i = 0; i < childList.size(); i++) {
				Attendance a = attendanceHistoryAdapter.getLastHistory(childList.get(i).getId());
				if (a != null && a.getUserId() != null) {
					as.add(a);
				}
			}
			if (!Validators.isEmpty(as)) {
				// Newest attendance record first, records without a time last. The entry shows
				// the latest record across all children.
				Collections.sort(as, new Comparator<Attendance>() {
					@Override
					public int compare(Attendance lhs, Attendance rhs) {
						if (lhs.getAttTime() == null || rhs.getAttTime() == null) {
							return (lhs.getAttTime() == null ? 1 : 0) - (rhs.getAttTime() == null ? 1 : 0);
						} else if (lhs.getAttTime().before(rhs.getAttTime())) {
							return 1;
						} else {
							return lhs.getAttTime().after(rhs.getAttTime()) ? -1 : 0;
						}
					}
				});
				Attendance a = as.get(0);
				if (a != null && a.getUserId() != null) {
					hpm.setChildId(a.getUserId());
					hpm.setModifyTime(a.getAttTime());
					hpm.setContent(a.getDescription());
				}
			}
		}
	}

	private void addCircle() {
		if (AreaPackageConfig.isGuanKong()) {
			LogUtils.debug(TAG, "管控不显示圈子");
		} else {// 获取我加入的圈子列表
			List<MyCircle> circles = DBManager.getCircleListDao().getCircleListOnlySpaceOrNotByUserId(getLoginedUser().getUserId(), false);
			if (!Validators.isEmpty(circles)) {
				Map<String, Integer> messageCountMap = DBManager.getCircleMessageDao().getNewMessageCount(getLoginedUser().getUserId());

				for (MyCircle circle : circles) {
					int unReadNum = 0;
					// Circles without a count entry show 0 unread.
					if (messageCountMap.size() > 0 && messageCountMap.containsKey(circle.getId())) {
						unReadNum = messageCountMap.get(circle.getId());
					}

					int unReadStatus = circle.getUnReadStatus();// //0-无状态；
																// 1-有消息通知--只是小红点的形式
					HomePageMsg homePageMsg = new HomePageMsg();
					homePageMsg.setUserId(getLoginedUser().getUserId());
					homePageMsg.setTitle(circle.getName());
					homePageMsg.setHeadIcon(circle.getHeadIcon());
					homePageMsg.setContentId(circle.getId());
					homePageMsg.setContent(circle.getSummary());
					homePageMsg.setUnreadState(unReadStatus);
					homePageMsg.setUnreadedNum(unReadNum);
					homePageMsg.setModifyTime(new Date(circle.getShareTime()));// 最后通信时间
																				// 没有的时候默认是创建时间

					long topTime = getNoticeDB().getLongValue("CTT" + circle.getId());
					homePageMsg.setTopTime(topTime);
					homePageMsg.setType(NewMsgTypeEnum.CIRCLE_ENTRANCE);

					homePageMsgList.add(homePageMsg);
				}
			}
		}
	}

	/**
	 * 置顶时间对齐，处理没有更改置顶时间的消息
	 * 
	 * @param homePageMsgList
	 */
	private void updateTopTime(List<HomePageMsg> homePageMsgList) {

		Map<String, Long> topTimeMap = getNoticeDB().getAllTopTime();

		List<HomePageMsg> update = new ArrayList<HomePageMsg>();
		if (topTimeMap.size() != 0) {
			for (HomePageMsg hpm : homePageMsgList) {
				boolean isSqlUpdate = false;
				String key = "";
				switch (hpm.getType()) {
				case ATTENDANCE:
					key = "ATT";
					break;
				case SUBSCRIPTION:
					key = "PTT" + hpm.getContentId();
					break;
				case CIRCLE_ENTRANCE:
					key = "CTT" + hpm.getContentId();
					break;
				default:
					isSqlUpdate = true;
				}

				long time = 0;
				// 逐条更改置顶消息时间
				if (!"".equals(key) && topTimeMap.get(key) != null) {
					time = topTimeMap.get(key);
				} else {
					time = hpm.getTopTime();
				}

				Date newTime = null;
				if (hpm.getModifyTime() == null) {
					// A missing modify time counts as epoch 0, so it can never raise the pin time.
					newTime = new Date(0);
				} else {
					newTime = hpm.getModifyTime();
				}

				// 更新置顶时间
				if (newTime.getTime() > time && time != 0) {
					hpm.setTopTime(newTime.getTime());
					// 存入数据库
					if (isSqlUpdate) {
						update.add(hpm);
					} else {
						getNoticeDB().setLongValue(key, newTime.getTime());
					}
				} else {
					hpm.setTopTime(time);
				}
			}
			homePageMsgListDaoAdapter.batchUpdateTopTime(update);
		}
	}

	/**
	 * 消息页面的置顶功能
	 * 
	 * @param isInTopArea
	 * @param hpm
	 */
	private void ChangeTop(boolean isInTopArea, HomePageMsg hpm) {
		// isInTopArea means the entry is already pinned, so the action unpins it. Otherwise it
		// pins it with the current time.
		if (hpm.getType() == NewMsgTypeEnum.SUBSCRIPTION) {
			if (isInTopArea) {
				getNoticeDB().removeKey("PTT" + hpm.getContentId());
			} else {
				getNoticeDB().setLongValue("PTT" + hpm.getContentId(), System.currentTimeMillis());
			}
		} else if (hpm.getType() == NewMsgTypeEnum.ATTENDANCE) {
			if (isInTopArea) {
				getNoticeDB().removeKey("ATT");
			} else {
				getNoticeDB().setLongValue("ATT", System.currentTimeMillis());
			}
		} else if (hpm.getType() == NewMsgTypeEnum.CIRCLE_ENTRANCE) {
			if (isInTopArea) {
				getNoticeDB().removeKey("CTT" + hpm.getContentId());
			} else {
				getNoticeDB().setLongValue("CTT" + hpm.getContentId(), System.currentTimeMillis());
			}
		} else {
			if (isInTopArea) {
				homePageMsgListDaoAdapter.updateTopTime(getLoginedUser().getUserId(), hpm.getContentId(), hpm.getType().getValue(), 0L);
			} else {
				homePageMsgListDaoAdapter.updateTopTime(getLoginedUser().getUserId(), hpm.getContentId(), hpm.getType().getValue(), System.currentTimeMillis());
			}
		}
		// isUpdated=true avoids a server request on an empty list. needRefreshBadge=false keeps
		// the badge total unchanged.
		refreshMessageList(true, false);
	}

	/**
	 * 消息adp删除消息
	 * 
	 * @param m
	 */
	private void delMsg(final HomePageMsg m) {
		// List and badge changes run on the handler, while table and file cleanup runs in the
		// background. The on-screen removal does not wait for the cleanup.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				homePageMsgList.remove(m);
				contentAreaAdapter.notifyDataSetChanged();

				// The badge drops by this entry's own unread count.
				unreadNum = unreadNum - m.getUnreadedNum();
				// 右下角版本标记tab消息
				BadgeUtils.setOppoBadgeCount(getContext(), unreadNum);
				callActivity(CommandEnum.MSG_NEW.getValue(), unreadNum);
			}
		});

		ThreadUtils.schedule(new Runnable() {
			@Override
			public void run() {
				homePageMsgListDaoAdapter.removeMsgListIfExists(m.getContentId(), m.getType().getValue(), m.getUserId());
				if (m.getType() == NewMsgTypeEnum.PERSON || m.getType() == NewMsgTypeEnum.GROUP) {
					getNoticeDB().removeKey("chat_draft" + m.getType().getValue() + m.getContentId());
					getNoticeDB().removeKey("chat_draft_atIds" + m.getType().getValue() + m.getContentId());
					getNoticeDB().removeKey("chat_draft_atSpans" + m.getType().getValue() + m.getContentId());
					getNoticeDB().removeKey("conversation_count:" + m.getContentId());

					if (m.getType() == NewMsgTypeEnum.GROUP) {
						DBManager.getMsgGroupAtDao().deleteAt(getLoginedUser().getUserId(), m.getContentId());
					}

					MsgDetailDaoAdapter msgDetailDaoAdapter = DBManager.getMsgDetailDaoAdapter();
					// Details are read before the rows are removed so the image and voice file
					// paths are still available for deletion.
					List<MsgDetail> msgDetailList = msgDetailDaoAdapter.getMsgDetails(m.getUserId(), m.getType().getValue(), m.getContentId());

					msgDetailDaoAdapter.removeMsgsByToIdAndUserId(m.getUserId(), m.getType().getValue(), m.getContentId());

					DBManager.getMsgDetailSubDaoAdapter().removeMsgDetailSub(getLoginedUser().getUserId(), m.getType().getValue(), m.getContentId(), "");

					for (MsgDetail msgDetail : msgDetailList) {
						if (MsgType.IMAGE.getValue() == msgDetail.getMsgType()) {
							FileUtils.deleteDrawable(msgDetail.getContent());
						} else if (MsgType.VOICE.getValue() == msgDetail.getMsgType()) {
							FileUtils.deleteVoice((String) msgDetail.getContentObj());
						}
					}
				} else if (m.getType() == NewMsgTypeEnum.SUBSCRIPTION) {
					subMsgDetailDaoAdapter.removeSubMsgsByPublicIdAndUserId(m.getContentId(), getLoginedUser().getUserId());
					subscriptionDaoAdapter.modifySubInfoToRemoveInIndex(m.getContentId(), getLoginedUser().getUserId());
				} else if (m.getType() == NewMsgTypeEnum.APP_NOTICE || m.getType() == NewMsgTypeEnum.SYS_NOTICE) {
					homePageMsgListDaoAdapter.removeMsgListIfExists(m.getContentId(), m.getType().getValue(), m.getUserId());
					List<String> ids = DBManager.getNoticeCategoryDaoAdapter().getNoticeCategoryIds(getLoginedUser().getUserId(), m.getType().getValue());
					if (!Validators.isEmpty(ids)) {
						for (String id : ids) {
							DBManager.getNoticeCategoryDaoAdapter().updateNoticeCategoryMsgCount(id, getLoginedUser().getUserId());
						}
						String noticeIds = StringUtil.strArrayToString(ids);
						updateServerStatus(getLoginedUser().getUserId(), noticeIds);
					}
				}
			}
		});

	}

	/**
	 * 删除本地通知后更新服务端的已读状态
	 * 
	 * @param userId
	 * @param noticeId
	 */
	private void updateServerStatus(final String userId, final String noticeId) {

		BaseHttpTask task = new BaseHttpTask(getContext(), false);

		task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
			@Override
			public void successCallback(Results result) {
				// The success callback splits the sent categoryId value on commas to mark each
				// category read locally.
				String[] noticeIds = noticeId.split(",");
				for (String id : noticeIds) {
					DBManager.getNoticeCategoryDaoAdapter().updateNoticeCategoryUnread(id, userId);
				}
			}
		});
		Params param1 = new Params(getLoginedUser().getTicket());
		String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/system/notice/modifyNoticeReaded.htm";
		Params param2 = new Params(httpUrl);

		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("userId", userId);
		paramsMap.put("categoryId", noticeId);
		Params param3 = new Params(paramsMap);

		task.execute(param1, param2, param3);
	}

	/**
	 * Back with the top menu open only closes the menu and tells the activity not to exit.
	 */
	private boolean isCanExit() {
		boolean result = true;
		if (!AreaPackageConfig.isShowNewHome()) {
			if (popupWindowTop != null && popupWindowTop.isShowing()) {
				result = false;
				// 右上角popupwindow菜单
				popupWindowTop.dismiss();
				((MainActivity) getContext()).setCanExit(false);
			} else {
				((MainActivity) getContext()).setCanExit(true);
			}
		} else {
			((MainActivity) getContext()).setCanExit(true);
		}
		return result;
	}

	@Override
	public boolean callByActivity(int command, Object... data) {
		LogUtils.debug(TAG, "command = " + command);
		// frameHead is null until views are injected. Commands arriving before that are ignored
		// and reported as handled.
		if (frameHead == null) {
			return true;
		}

		if (CommandEnum.REFRESH_MSG_CALLBACK.getValue() == command) {
			boolean isMsgTab = true;
			// With no flag given, the fragment assumes the message tab is showing and refreshes
			// the badge.
			if (data != null && data.length > 0 && data[0] != null) {
				isMsgTab = (Boolean) data[0];
			}
			LogUtils.debug(TAG, "消息刷新接口回调--是否在消息页：" + isMsgTab);
			refreshMessageList(true, isMsgTab);
		} else if (CommandEnum.ALL_NEW.getValue() == command) {
			contentAreaAdapter.setDb(getNoticeDB());// 将数据库的设置传给adapter
		} else if (CommandEnum.SOCKET_READY.getValue() == command) {
			LogUtils.debug(TAG, "网络状态 = " + CommandEnum.SOCKET_READY.getNameValue());
			showSocketStatus(true);
		} else if (CommandEnum.SOCKET_ERROR.getValue() == command) {
			LogUtils.debug(TAG, "网络状态 = " + CommandEnum.SOCKET_ERROR.getNameValue());
			showSocketStatus(false);
		} else if (CommandEnum.REFRESH_NOTICE.getValue() == command) {
			notice = ApplicationConfigHelper.getLastNoticeInfo(getNoticeDB());
			setNotice();
		} else if (CommandEnum.REFRESH_NOTICE2.getValue() == command) {
			getServerLatestNotice(true);
		} else if (CommandEnum.MSG_MSGLIST.getValue() == command) {
			boolean isOnlineUpdate = false;
			if (data != null && data.length > 0 && data[0] != null) {
				isOnlineUpdate = (Boolean) data[0];
			}
			// Debounce: calls within 100 ms collapse into one run that uses the latest flag.
			if (runnable != null) {
				handler.removeCallbacks(runnable);
			}
			final boolean onlineUpdate = isOnlineUpdate;
			runnable = new Runnable() {
				@Override
				public void run() {
					if (onlineUpdate) {
						callActivity(CommandEnum.MSG_PULL_DOWN_REFRESH.getValue());
					} else {
						refreshMessageList(false, true);
					}
				}
			};
			handler.postDelayed(runnable, 100);
		} else if (CommandEnum.REFRESH_FUNCTION_MODULE_LIST.getValue() == command) {
			boolean isShowingPop = false;
			if (popupWindowTop != null && popupWindowTop.isShowing()) {
				isShowingPop = true;
			}
			// The menu is rebuilt because its entries depend on the current configuration. If it
			// was open, it is reopened after the rebuild.
			if (isShowingPop) {// 重新生成，重新显示
				popupWindowTop.dismiss();
			}
			initTopQuickMenu();

			if (isShowingPop) {
				topPupopBtn.performClick();
			}
		} else if (CommandEnum.EXIT.getValue() == command) {
			return isCanExit();
		}
		return super.callByActivity(command, data);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogUtils.debug(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtils.debug(TAG, "onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		LogUtils.debug(TAG, "onContextItemSelected");
		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtils.debug(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		LogUtils.debug(TAG, "onInflate");
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onPause() {
		LogUtils.debug(TAG, "onPause");
		// Stops banner ticks while the fragment is not visible.
		downTimer.cancel();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		LogUtils.debug(TAG, "onDestroyView");
		if (advPager != null) {
			// Detaching the adapter releases the banner views. viewHandler checks for this.
			advPager.setAdapter(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		LogUtils.debug(TAG, "onStop");
		super.onStop();
	}

}
