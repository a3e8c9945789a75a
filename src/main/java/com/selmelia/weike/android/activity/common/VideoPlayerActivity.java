/*
 * Previews a recorded video and publishes it either as a class share or as a learning-circle
 * share, chosen by the "fromWhere" extra. onCreate reads the intent extras first, then sizes and
 * loads the player, then wires the text box and, unless the type is 1, the class picker. The send
 * button disables itself and calls checkValidate, which checks network, class, file, a duration of
 * at least 1000 ms and text length before sendVideo. sendVideo either uploads at once or first
 * runs a forbidden-word query on a worker thread, whose failure re-enables the button through the
 * handler. Leaving by back or the title's left button deletes the video and its derived .jpg
 * thumbnail.
 */
package com.selmelia.weike.android.activity.common;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseTitle2Activity;
import com.selmelia.weike.android.activity.GroupChooseActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.GroupShare;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.enums.ShareTypeEnum;
import com.selmelia.weike.android.inputbox.EmotionEditText;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.service.UploadLearingVideoService;
import com.selmelia.weike.android.service.clazzcircle.NewShareService;
import com.selmelia.weike.android.util.BaseActivityUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.ForbiddenWordsHttpUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.video.VideoPlayerView;

import java.io.File;
import java.util.Date;

public class VideoPlayerActivity extends BaseTitle2Activity{
	private static final String TAG = VideoPlayerActivity.class.getSimpleName();
	
	@InjectView(R.id.videoPlayerView)
	private VideoPlayerView videoPlayerView;
	@InjectView(R.id.content)
	private EmotionEditText contentText;
	
	@InjectView(R.id.plusClassLayout)
	private ImageView plusClassLayout;
	@InjectView(R.id.classLayout)
	private RelativeLayout classLayout;
	@InjectView(R.id.className)
	private TextView className;

	/**
	 * Set in initData from the "fromWhere" extra, default 0; sendVideo acts only on 0 and 1, and
	 * initView shows the class picker for any value other than 1.
	 */
	private int type = 0; // 发视频来源 0：发班级视频，1：发同学习视频 
	private String groupId; // 班级id
	private String groupName;
	private String videoPath;
	public static final String GROUP_ID = "groupId";
	public static final String GROUP_NAME = "groupName";
	public static final String PRARM_VIDEO_PATH = "videoPath";
	/**
	 * Passed to startActivityForResult for GroupChooseActivity and matched in onActivityResult to
	 * pick up the chosen class.
	 */
	public static final int REQUEST_CHOOSE_CLASS = 1401;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && REQUEST_CHOOSE_CLASS == requestCode) {
			// A null current groupId accepts any returned id; an id equal to the current one
			// changes nothing, so name and label stay as they were.
			if(groupId == null || !groupId.equals(data.getStringExtra(GROUP_ID))){
				groupId = data.getStringExtra(GROUP_ID);
				groupName = data.getStringExtra(GROUP_NAME);
				className.setText(BaseActivityUtils.splitClassName(groupName));
			}
		}
	}

	@Override
	protected TitleBarWraper initTitle() {
		
		return new TitleBarWraper("发视频", new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				deleteVideoFile();
				finish();
			}
		}, "发送", new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				// Disabled before validation so repeated taps cannot send twice; each failed check
				// in checkValidate re-enables it, and a success leaves it disabled because the
				// upload methods finish the activity.
				rightBtn.setEnabled(false);
				setSoftInputStatus(contentText, false);
				checkValidate();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);
		// initData must run first because initVideoPlayer reads videoPath and initView reads type
		// and groupName.
		initData();
		setViewSize();
		initVideoPlayer();
		initView();
	}
	
	private void initData(){
		// 0：发班级视频，1：发同学习视频
		type = getIntent().getIntExtra("fromWhere", 0);
		groupId = getIntent().getStringExtra(GROUP_ID);
		groupName = getIntent().getStringExtra(GROUP_NAME);
		videoPath = getIntent().getStringExtra(PRARM_VIDEO_PATH);
	}
	
	private void initVideoPlayer(){
		videoPlayerView.setVideoPath(null, videoPath);
		videoPlayerView.setPlayBtnVisible(View.GONE);
		videoPlayerView.setBackgroundVisible(View.VISIBLE);
		
		videoPlayerView.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				// Inline playback is stopped before FullScreenActivity is started;
				// onWindowFocusChanged reloads and resumes it when focus comes back.
				videoPlayerView.stopVideo();
				//点击视频全屏播放前关闭输入法
				setSoftInputStatus(contentText, false);//隐藏或显示 键盘
				Intent intent = new Intent(VideoPlayerActivity.this, FullScreenActivity.class);
				intent.putExtra("videoPath", videoPath);
				startActivity(intent);
			}
		});
	}
	private void initView(){
		contentText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(R.id.content==view.getId()){
					// While a finger is on the text box the parent may not intercept the gesture,
					// so the box scrolls its own text instead of the page.
					view.getParent().requestDisallowInterceptTouchEvent(true);//注意顺序
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							// On ACTION_UP interception is allowed again, so later gestures
							// elsewhere reach the parent.
							view.getParent().requestDisallowInterceptTouchEvent(false);//注意顺序
							break;
					}
				}
				// Returning false lets the EditText still handle the event itself (cursor,
				// selection, scrolling).
				return false;
			}
		});
		
		if(type != 1){
			classLayout.setVisibility(View.VISIBLE);
			className.setText(BaseActivityUtils.splitClassName(groupName));
			plusClassLayout.setVisibility(View.VISIBLE);
			plusClassLayout.setOnClickListener(new NoDoubleClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					Intent intent = new Intent(VideoPlayerActivity.this, GroupChooseActivity.class);
					intent.putExtra(GROUP_ID, groupId);
					intent.putExtra("isMulSel", false);
					startActivityForResult(intent, REQUEST_CHOOSE_CLASS);
				}
			});
		}
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there; the
	 * forbidden-word thread sends an empty message to re-enable the send button, and the message's
	 * what value is ignored.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			rightBtn.setEnabled(true);
		}
	};
	
	private void checkValidate() {
		if (!ContextUtils.hasNetwork(this)) {
			showToastShort("请先连接Wifi或蜂窝网络");
			rightBtn.setEnabled(true);
			return;
		}
		
		// 验证
		if (type == 0 && Validators.isEmpty(groupId)) {
			showToastShort("请先加入班级");
			rightBtn.setEnabled(true);
			return;
		}
		
		// 视频路径不为空
		if(Validators.isEmpty(videoPath)){
			showToastShort("视频不存在，请重新拍摄");
			rightBtn.setEnabled(true);
			return;
		}
		File localFile = new File(videoPath);
		if(!localFile.exists()){
			showToastShort("视频不存在，请重新拍摄");
			rightBtn.setEnabled(true);
			return;
		}
		// The duration metadata is a string of milliseconds; if reading or parsing fails, time
		// stays 0 and the check below rejects the video.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		long time = 0;
		try {
			retriever.setDataSource(localFile.getAbsolutePath());
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			Log.d(TAG, "视频时长："+duration);
			time = Long.parseLong(duration);
		}catch ( Exception e) {
			e.printStackTrace();
		}finally {
			try {
				// release runs even after a failed read, and its own exception is caught so
				// it cannot hide the duration result.
				retriever.release();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Example: a duration of "850" gives 850 and is rejected, while "1500" gives 1500 and
		// continues.
		if(time < 1000){
			showToastShort("视频时长必须大于1秒");
			rightBtn.setEnabled(true);
			return;
		}

		String words = contentText.getEditableText().toString().trim();
		// 验证文字字节大小
		if(StringUtil.getRealLength(words) > 2000){
			showToastShort("文字内容不能超过1000个汉字");
			rightBtn.setEnabled(true);
			return;
		}
		// The measured duration is passed on so the upload methods store it without reading the
		// file again.
		sendVideo(words, type, time);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			// The path is set again each time the window regains focus, for example after
			// returning from full screen or the class chooser, before playback resumes.
			videoPlayerView.setVideoPath(null, videoPath);
			videoPlayerView.resumePlay();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoPlayerView.pauseVideo();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoPlayerView.stopVideo();
	}
	
	private void setViewSize(){
		// The cast requires the player's parent to be a RelativeLayout; width and height are set
		// to getRealPx of 200 and 150.
		RelativeLayout.LayoutParams videoLp = (RelativeLayout.LayoutParams)videoPlayerView.getLayoutParams();
		videoLp.width=DisplayUtils.getRealPx(this, 200);
		videoLp.height=DisplayUtils.getRealPx(this, 150);
		videoPlayerView.setLayoutParams(videoLp);
	}
	/**
	 * 删除视频文件
	 */
	public void deleteVideoFile(){
		if(videoPath != null){
			File videoFile = new File(videoPath);
			if(videoFile.exists()){
				videoFile.delete();
			}
			// The thumbnail path swaps every ".mp4" for ".jpg", e.g. clip.mp4 becomes clip.jpg; a
			// path without ".mp4" yields the video path itself, which was already deleted, so the
			// second check finds nothing.
			String videoThumbnailPath = videoPath.replace(".mp4", ".jpg");
			File thumbFile = new File(videoThumbnailPath);
			if(thumbFile.exists()){
				thumbFile.delete();
			}
		}
	}

	private void sendVideo(final String words, final int type, final long time){
		// Non-empty text goes through the forbidden-word query first; empty text uploads at once.
		if(type == 0){
			if(!Validators.isEmpty(words)){
				checkForbiddenWords(words, type, time);
			}else{
				uploadClassVideo(time);
			}
		}else if(type == 1){
			if(!Validators.isEmpty(words)){
				checkForbiddenWords(words, type, time);
			}else{
				uploadLearningVideo(time);
			}
		}
	}
	
	/**
	 * 验证敏感字
	 */
	private void checkForbiddenWords(final String words, final int type, final long time) {
		// The query runs off the main thread; on success the chosen upload method also runs on
		// this worker thread, including its startService, sendBroadcast and finish calls.
		Thread thread = new Thread() {

			@Override
			public void run() {
				Results result = ForbiddenWordsHttpUtils.queryForbiddenWords(VideoPlayerActivity.this, getLoginedUser(),
						words);
				// 查询成功
				if (result.isSuccess()) {
					if(type == 0){
						uploadClassVideo(time);
					}else if(type == 1){
						uploadLearningVideo(time);
					}
				} else {
					if (result.isForbidden()) {
						// Toasts go through displayTextShort2Ui because this code runs on the
						// worker thread.
						ToastUtils.displayTextShort2Ui(VideoPlayerActivity.this, "文字中含有敏感词，不能发送");
					} else {
						ToastUtils.displayTextShort2Ui(VideoPlayerActivity.this, result.getMessage());
					}

					handler.sendEmptyMessage(0);
				}
			}

		};

		thread.setName("voicePlayActivity");
		thread.start();
	}
	/**
	 * 发布班级视频
	 */
	private void uploadClassVideo(long time){
		// The share is built with status ING and with creation and send times set to now; the
		// video file is kept because NewShareService receives its path together with the logged-in
		// user.
		GroupShare share = new GroupShare();

		share.setId(UUIDUtils.createId());
		share.setGroupId(groupId);
		share.setUserId(getLoginedUser().getUserId());
		share.setRealName(getLoginedUser().getNickName());
		share.setHeadIconUrl(getLoginedUser().getHeadIcon());
		// The text is read again from the field rather than taken from sendVideo's words; both
		// come from the same trimmed content.
		String words = contentText.getEditableText().toString().trim();
		share.setWords(words);
		// 视频路径转换成图片路径
		String videoThumbnailPath = videoPath.replace(".mp4", ".jpg");
		share.setPics(videoThumbnailPath);// 图片
		share.setPicsTip(ImageUtils.getImageTips(videoThumbnailPath));// 视频截图尺寸
		share.setSounds(videoPath);// 视频路径
		share.setTimeLength(time);// 视频时长
		share.setSignSwitch(0);
		share.setSignCount(0);
		share.setCreationTime(new Date().getTime());
		share.setShareType(ShareTypeEnum.VIDEO.getValue());
		share.setStatus(ShareStatusEnum.ING.getValue());
		share.setData("");
		share.setOwnerUserId(getLoginedUser().getUserId());
		share.setType(0);
		share.setSendType(0);
		share.setSendTime(new Date().getTime());
		Intent intent = new Intent(this, NewShareService.class);
		intent.putExtra("share", share);
		intent.putExtra("loginedUser", getLoginedUser());
		LogUtils.debug(TAG, "准备发送视频通知到：" + groupName + ":::" + words);
		startService(intent);

		// The update broadcast is sent right after the service is started, before finish, so other
		// screens can refresh.
		Intent updateIntent = new Intent(Constants.CLAZZ_VIDEO_UPDATE);
		sendBroadcast(updateIntent);
		finish();
	}
	/**
	 * 发布同学习视频
	 */
	private void uploadLearningVideo(long time){
		// The record is saved to the local database with localData true before the upload service
		// starts, and a change broadcast carries it so lists can show it while it uploads.
		LearningCircle learningCircle = new LearningCircle();

		learningCircle.setId(UUIDUtils.createId());
		learningCircle.setUserId(getLoginedUser().getUserId());
		learningCircle.setRealName(getLoginedUser().getNickName());
		learningCircle.setHeadIconUrl(getLoginedUser().getHeadIcon());
		String words = contentText.getEditableText().toString().trim();
		learningCircle.setWords(words);
		// 视频路径转换成图片路径
		String videoThumbnailPath = videoPath.replace(".mp4", ".jpg");
		learningCircle.setPics(videoThumbnailPath);// 图片
		learningCircle.setPicsTip(ImageUtils.getImageTips(videoThumbnailPath));// 图片尺寸

		learningCircle.setSounds(videoPath);// 视频路径
		// The duration is narrowed to int here, while the class share stores the long value.
		learningCircle.setTimeLength((int) time);// 视频时长

		learningCircle.setDocId("");// 文档的id
		learningCircle.setDocName("");// 文档名称
		learningCircle.setDocType(0);// 文档类型
		learningCircle.setDocSize("");// 文档大小
		learningCircle.setDocPath("");// 文档路径

		learningCircle.setCreationTime(new Date().getTime());
		learningCircle.setShareType(ShareTypeEnum.VIDEO.getValue());
		learningCircle.setStatus(ShareStatusEnum.ING.getValue());
		// Comment and praise data start as empty JSON arrays, and the lists are null.
		learningCircle.setCommentData("[]");
		learningCircle.setPraiseData("[]");
		learningCircle.setCommentList(null);
		learningCircle.setPraiseList(null);

		learningCircle.setLocalData(true);
		learningCircle.setOwnerUserId(getLoginedUser().getUserId());

		DBManager.getLearningCircleDao().addLearningCircle(learningCircle);

		Intent shareChangeBroadcast = new Intent(Constants.LEARNING_CIRCLE_SHARE_CHANGE);
		shareChangeBroadcast.putExtra("learningCircle", learningCircle);
		sendBroadcast(shareChangeBroadcast);

		Intent upIntent = new Intent(this, UploadLearingVideoService.class);
		upIntent.putExtra("share", learningCircle);
		upIntent.putExtra("loginedUser", getLoginedUser());
		startService(upIntent);
		
		Intent updateIntent = new Intent(Constants.LEARNING_VIDEO_UPDATE);
		sendBroadcast(updateIntent);
		
		finish();
	}

	@Override
	public void onBackPress() {
		// Playback is stopped before the file is deleted, so the player is no longer reading it.
		videoPlayerView.stopVideo();
		deleteVideoFile();
		finish();
	}
}
