/*
 * Shows a QR code described by a QRInfo passed in the intent, lets the user save the rendered card
 * as a JPEG, and lets them share group-chat codes as a chat image. onCreate reads the QRInfo, and
 * initViews fills in the title, name, avatar and tip. createQrImage then runs CreateQrAsyncTask on
 * the info's URL and shows either the returned bitmap or a failure view. Saving draws
 * contentLayout into a white bitmap, rounds its corners and writes it under Constants.IMAGE_PATH,
 * recording the path in imagePath and setting isSaveQR. Sharing reuses that file, compresses it,
 * cuts it into chat image sizes and uploads it through CloudUploadTask; on success it stores a
 * temporary message and opens ForwordActivity.
 */
package com.selmelia.weike.android.activity.qr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.chat.ForwordActivity;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.asynctask.CreateQrAsyncTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.QRInfo;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.QRCodeEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.ContextUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.ImageCuttingUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.view.RoundImageView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.quatenex.weixinserver.enums.MsgType;

import solid.ren.skinlibrary.utils.SkinResourcesUtils;

/**
 * 二维码显示详情页
 */
public class QRInfoActivity extends BaseActivity {
    /**
     * Used as the log tag for the debug messages written while saving and sharing.
     */
    public static final String TAG = QRInfoActivity.class.getSimpleName();

    public static final String PARAM_QR_INFO   = "param_qr_info";
    /**
     * Read in createQrImage with a default of false, so a GROUP_CHAT caller must pass true or even
     * a successful generation ends in the failure view.
     */
    public static final String PARAM_TIME_SUCCESS = "param.time.success";          //切换至群聊时，若二维码请求超时，则按二维码生成失败处理；

    @InjectView(R.id.title)
    private TextView             title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout       returnBtn;
    @InjectView(R.id.rightBtn2)
    private Button               rightBtn;

    @InjectView(R.id.contentLayout)
    private LinearLayout         contentLayout;

    @InjectView(R.id.qr_rlayout)
    private RelativeLayout       qrLayout;
    @InjectView(R.id.user_icon)
    private ImageView            userIcon;
    @InjectView(R.id.user_name)
    private TextView             userName;
    @InjectView(R.id.qr_image)
    private ImageView            qrImage;
    @InjectView(R.id.qr_tip)
    private TextView             qrTip;
    @InjectView(R.id.qr_load_fail)
    private LinearLayout         qrLoadFail;

    @InjectView(R.id.share_qr_code)
    private Button               shareQrCodeBtn;

    /**
     * Stays null when the intent lacks the extra; initViews then wires only the return and save
     * buttons and never requests a QR image.
     */
    private QRInfo               qrInfo;
    /**
     * Kept so onDestroy can cancel the generation if it is still running.
     */
    private CreateQrAsyncTask    createQrAsyncTask;

    /**
     * Becomes true after any successful save, whether from the save button or an earlier share, so
     * later shares reuse imagePath instead of rendering again.
     */
    private boolean              isSaveQR = false;

    /**
     * Path of the most recent saved JPEG; the share flow reads it only after making sure a save
     * has happened.
     */
    private String               imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qr_info);
        qrInfo = (QRInfo) getIntent().getSerializableExtra(PARAM_QR_INFO);
        initViews();
    }

    private void initViews() {
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRInfoActivity.this.finish();
            }
        });
        rightBtn.setText("保存");
        rightBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The save runs synchronously inside the click, so the button is disabled only for
                // the duration of viewSaveToImage.
                rightBtn.setEnabled(false);
                // isShare is false here, so every outcome is reported to the user with a toast.
                viewSaveToImage(contentLayout, false);
                rightBtn.setEnabled(true);
            }

        });

        if (qrInfo != null) {
            shareQrCodeBtn.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // The button stays disabled until one of the failure branches below, the
                    // upload fail callback, or forwardToChat turns it back on.
                    shareQrCodeBtn.setEnabled(false);

                    // Renders only when nothing has been saved yet; with isShare true a failed
                    // save is silent and only re-enables the button.
                    if (!isSaveQR) {
                        boolean success = viewSaveToImage(contentLayout, true);
                        if (!success) {
                            shareQrCodeBtn.setEnabled(true);
                            return;
                        }
                    }

                    try {
                        // One id names the temporary compressed file, the chat image folder, the
                        // upload path and the message content, tying them together.
                        String id = UUIDUtils.createId();
                        Uri selectedImage = Uri.fromFile(new File(imagePath));
                        LogUtils.debug(TAG, "照片存放地址：" + selectedImage.getPath());
                        String lastimagePath = Constants.IMAGE_PATH_TEMP + id + ".tmp";

                        // A null result from compressImage is treated as an unusable image, so the
                        // share stops and the button is re-enabled.
                        if (ImageUtils.compressImage(QRInfoActivity.this, selectedImage.getPath(), lastimagePath) == null) {
                            ToastUtils.displayTextShort(QRInfoActivity.this, "图库图片不正常，请重试");
                            shareQrCodeBtn.setEnabled(true);
                        } else {
                            Map<String, String> filePathMap = new HashMap<String, String>();
                            // The two size variants are written under IMAGE_PATH_CHAT/<id>/m and
                            // IMAGE_PATH_CHAT/<id>/l.
                            filePathMap.put("m", Constants.IMAGE_PATH_CHAT + id + "/m");
                            filePathMap.put("l", Constants.IMAGE_PATH_CHAT + id + "/l");

                            // The string returned by the cutter is kept on the message as
                            // contentExtOne.
                            String tips = ImageCuttingUtils.cutingChatImage(QRInfoActivity.this, Uri.parse("file://" + lastimagePath), filePathMap);
                            // Builds an image message whose content is the id, stamped with the
                            // current time and carrying the sending status.
                            MsgDetail detail = new MsgDetail("99999999999999999999999999999999", getLoginedUser().getUserId(), "", 0, "99999999999999999999999999999999", true,
                                    MsgType.IMAGE.getValue(), id, new Date(), VoiceMsgType.READED, ChatSendEnum.SENDING.getValue(), 0, new Date());

                            String fileName = FileUtils.getDrawableFileName(id + "/l"); // 上传文件名
                            // The remote name is passed through contentExt, because doUploadTask
                            // hands detail.getContentExt() to CloudUploadTask.
                            String saveFileName = "/upload/chat/" + DateUtils.getIndexName() + id + "/l.jpg";
                            detail.setContentExtOne(tips);
                            detail.setContentExt(saveFileName);
                            // Status 0 means a single upload of the l variant, followed by a
                            // forward on success.
                            doUploadTask(detail, fileName, 0);
                        }

                    } catch (IOException e) {
                        ToastUtils.displayTextShort(QRInfoActivity.this, "图片压缩失败！");
                        shareQrCodeBtn.setEnabled(true);
                        e.printStackTrace();
                    }

                }
            });

            title.setText(qrInfo.getTitle());
            userName.setText(qrInfo.getName());
            // A remote avatar is used only when the URL is non-empty and starts with "http".
            // Otherwise the switch picks a default icon, and values it does not list, such as
            // GROUP_CHAT, leave the ImageView as it is.
            if (!Validators.isEmpty(qrInfo.getIconUrl()) && qrInfo.getIconUrl().startsWith("http")) {
                BitmapUtils.loadImg4Url(this, userIcon, qrInfo.getIconUrl(), ImageEnums.AVATAR_SMALL_10R);
            } else {
                switch (qrInfo.getQrCodeEnum()) {
                    case USER:
                        userIcon.setImageResource(R.drawable.avatar_default_round);
                        break;
                    case CIRCLE:
                        userIcon.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.icon_qr_circle)); // 使用默认好友头像，班级头像，群头像
                        break;
                    case CLAZZ:
                        userIcon.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.icon_qr_class)); // 使用默认好友头像，班级头像，群头像
                        break;
                }
            }
            // The width is known only after layout. The listener sets the height equal to it,
            // making the area square, then removes itself so it runs only once.
            qrLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    qrLayout.getLayoutParams().height = qrLayout.getWidth();
                    qrLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            });
            // Fixes the QR image at 240dp on each side, converted to pixels for the current
            // display.
            qrImage.getLayoutParams().width = (int) DisplayUtils.getPxByDp(240f);
            qrImage.getLayoutParams().height = (int) DisplayUtils.getPxByDp(240f);
            qrTip.setText(qrInfo.getTip());

            createQrImage();
        }
    }

    private void createQrImage() {
        final boolean isTimeSuccess = getIntent().getBooleanExtra(PARAM_TIME_SUCCESS, false);
        createQrAsyncTask = new CreateQrAsyncTask();
        createQrAsyncTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

            @Override
            public void successCallback(Results result) {
                // Results that arrive after the activity has started finishing are ignored.
                if (!QRInfoActivity.this.isFinishing()) {

                    // For example, a GROUP_CHAT code opened without PARAM_TIME_SUCCESS shows the
                    // failure view even though generation succeeded.
                    if (!isTimeSuccess && qrInfo.getQrCodeEnum() == QRCodeEnum.GROUP_CHAT) {
                        loadFailedView();
                    } else {
                        // The task's result object is cast to a Bitmap; a null bitmap leaves the
                        // current image but still switches to the success layout.
                        Bitmap bitmap = (Bitmap) result.getObject();
                        if (bitmap != null) {
                            qrImage.setImageBitmap(bitmap);
                        }

                        // Saving becomes available only after success, and sharing only for
                        // GROUP_CHAT codes.
                        rightBtn.setVisibility(View.VISIBLE);
                        qrLoadFail.setVisibility(View.GONE);
                        qrTip.setVisibility(View.VISIBLE);

                        if (qrInfo.getQrCodeEnum() == QRCodeEnum.GROUP_CHAT) {
                            shareQrCodeBtn.setVisibility(View.VISIBLE);
                        } else {
                            shareQrCodeBtn.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        createQrAsyncTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                loadFailedView();
            }
        });
        // The QRInfo URL is the only task argument.
        createQrAsyncTask.execute(qrInfo.getUrl());
    }

    /**
     * Hides the save and share buttons, so the error image can never be saved or shared.
     */
    private void loadFailedView() {
        rightBtn.setVisibility(View.GONE);
        qrImage.setImageResource(R.drawable.img_ewm_error);
        qrLoadFail.setVisibility(View.VISIBLE);
        qrTip.setVisibility(View.GONE);

        shareQrCodeBtn.setVisibility(View.GONE);
    }

    /**
     * 保存二维码图片到本地。
     */
    private boolean viewSaveToImage(View v, boolean isShare) {
        // Returns false without an SD card; the toast appears only for an explicit save, and
        // sharing stays silent.
        if (!ContextUtils.hasSdCard()) {
            if (!isShare) {
                ToastUtils.displayTextShort(QRInfoActivity.this, "SD卡不存在，无法保存二维码");
            }
            return false;
        } else {
            v.setDrawingCacheEnabled(true);
            v.setDrawingCacheQuality(1024 * 1024);
            v.setDrawingCacheBackgroundColor(Color.WHITE);
            // The bitmap is drawn from the view itself onto a white canvas rather than taken from
            // its drawing cache.
            Bitmap cacheBmp = loadBitmapFromView(v);
            v.destroyDrawingCache();

            if (cacheBmp == null) {
                if (!isShare) {
                    ToastUtils.displayTextShort(QRInfoActivity.this, "二维码保存失败");
                }
                return false;
            } else {
                // Rounds the corners with radius 10; a null result is handled like a failed
                // capture.
                cacheBmp = RoundImageView.getCornerBitmap(cacheBmp, 10);
                if (cacheBmp == null) {
                    if (!isShare) {
                        ToastUtils.displayTextShort(QRInfoActivity.this, "二维码保存失败");
                    }
                    return false;
                } else {
                    File dir = new File(Constants.IMAGE_PATH);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // Each save gets a fresh UUID file name, so earlier saved images are kept and
                    // imagePath always points to the newest one.
                    imagePath = Constants.IMAGE_PATH + UUIDUtils.createId() + ".jpg";
                    // Writes the image at JPEG quality 90; the result decides both the toast and
                    // the return value.
                    boolean saveFlag = BitmapUtils.saveBitmap2Local(cacheBmp, imagePath, 90);
                    if (saveFlag) {
                        LogUtils.debug(TAG, "保存的二维码地址imagePath=" + imagePath);
                        // Asks the media scanner to index the file so it appears in the gallery.
                        MediaScannerConnection.scanFile(QRInfoActivity.this, new String[] { imagePath }, null, null);
                        isSaveQR = true;
                        if (!isShare) {
                            ToastUtils.displayTextShort(QRInfoActivity.this, "二维码成功保存到相册");
                        }
                    } else {
                        if (!isShare) {
                            ToastUtils.displayTextShort(QRInfoActivity.this, "二维码保存失败");
                        }
                    }

                    // The share flow relies on this flag to stop before reading imagePath.
                    return saveFlag;
                }

            }
        }
    }

    private Bitmap loadBitmapFromView(View v) {
        if (v == null) {
            return null;
        }
        // Bitmap.createBitmap rejects a zero width or height, so this must run only after the view
        // has been laid out.
        int w = v.getWidth();
        int h = v.getHeight();

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        c.drawColor(Color.WHITE);
        /** 如果不设置canvas画布为白色，则生成透明 */

        v.draw(c);

        return bmp;
    }

    /**
     * status picks what happens after a successful upload: 1 chains an upload of the m variant
     * with status 2, and any other value forwards to chat.
     */
    private void doUploadTask(final MsgDetail detail, String fileName, final int status) {
        LogUtils.debug("uploadTask", "Task begin:" + status);
        // The remote target name comes from detail.getContentExt(), so callers must set it before
        // each call.
        CloudUploadTask cloudUploadTask = new CloudUploadTask(this, false, detail.getContentExt());
        cloudUploadTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

            // 成功
            @Override
            public void successCallback(Results result) {
                LogUtils.debug("uploadTask", "Task success:" + status);
                StringUtil.getBytes((String) result.getObject(), "utf-8");
                // With status 1, contentExt is rewritten to the m.jpg path before the second
                // upload, reusing the id stored as the message content.
                if (status == 1) {
                    String fileId = detail.getContent();
                    String fileName = FileUtils.getDrawableFileName(fileId + "/m"); // 上传文件名
                    String saveFileName = "/upload/chat/" + DateUtils.getIndexName() + fileId + "/m.jpg";
                    detail.setContentExt(saveFileName);
                    doUploadTask(detail, fileName, 2);
                } else {
                    forwardToChat(detail, detail.getId());
                }
            }
        });
        cloudUploadTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

            // 失败
            @Override
            public void failCallback(Results result) {
                LogUtils.debug("uploadTask", "Task failed:" + status);
                // On failure the message is not forwarded; the user sees a toast and can press
                // share again.
                ToastUtils.displayTextShort2Handler(QRInfoActivity.this, "文件上传失败！", handler);
                shareQrCodeBtn.setEnabled(true);
            }
        });
        cloudUploadTask.execute(new Params(fileName));
    }

    private void forwardToChat(MsgDetail detail, String msgId) {
        if (detail != null) {
            // Stores the message as a temporary detail before ForwordActivity is started with its
            // id.
            DBManager.getMsgDetailDaoAdapter().addTempDetail(detail);
        }

        // Re-enables sharing 50 ms later through handler rather than immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shareQrCodeBtn.setEnabled(true);
            }
        }, 50);

        Intent forwardIntent = new Intent(QRInfoActivity.this, ForwordActivity.class);
        forwardIntent.putExtra(ForwordActivity.PARAM_MSGID, msgId);
        // Marks the forward as a group QR share for ForwordActivity.
        forwardIntent.putExtra(ForwordActivity.IS_GROUP_QR_SHARE, true);
        startActivity(forwardIntent);
    }

    @Override
    protected void onDestroy() {
        // Cancels only while generation is running; cancel(true) allows the background work to be
        // interrupted.
        if ((createQrAsyncTask != null) && (createQrAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
            createQrAsyncTask.cancel(true);
        }
        super.onDestroy();

    }
}
