/*
 * Adapter for the home message list of HomePageMsg rows. getView fills each row from sources
 * chosen by the row's type: titles come from the user or group table, the latest text from the
 * message, notice-category or friend-request tables, and unread counts from the NoticeDB, the
 * preferences or the row itself. A tap builds an intent for the screen that matches the type. A
 * long press opens a two-item menu whose choices are handed to the SetTopListener or
 * DelMshListener, which make the actual change. list, loginedUser and db can be swapped after
 * construction, and each swap redraws the list.
 */
package com.selmelia.weike.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.AttendanceActivity;
import com.selmelia.weike.android.activity.NoticeCategoryActivity;
import com.selmelia.weike.android.activity.chat.ChatActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassCircleActivity;
import com.selmelia.weike.android.activity.mycircle.MyCircleActivity;
import com.selmelia.weike.android.activity.subscription.SubscriptionMsgListActivity;
import com.selmelia.weike.android.activity.unitnotice.UnitNoticeActivity;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.EtohUserDaoAdapter;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.sysandappnotice.NoticeCategory;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.tabfragment.NewContactActivity;
import com.selmelia.weike.android.util.ChatUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;

import net.quatenex.weixinserver.enums.MsgType;

import java.util.List;

/**
 * 消息页的会话列表：一行一个会话（标题、最后一条消息、时间、未读数）；点一行打开它，长按可置顶或删除
 */
public class ContentAreaAdapter extends BaseAdapter {

    /**
     * Called with the row chosen for deletion; the adapter does not remove it itself.
     */
    public interface DelMshListener {
        void deleteMsg(HomePageMsg msgList);
    }

    /**
     * Receives pin and unpin requests from the long-press menu.
     */
    public interface SetTopListener {
        /** isInTopArea：这一行已置顶，要取消 */
        void setTop(boolean isInTopArea, HomePageMsg homePageMsg);
    }

    private final Context context;
    /**
     * Held by reference, not copied; rows are read straight from it, so the caller's changes show
     * on the next redraw.
     */
    private List<HomePageMsg> list;
    private final DelMshListener delMshListener;
    private final SetTopListener setTopListener;
    private LoginedUser loginedUser;
    private final EtohUserDaoAdapter etohUserDaoAdapter;
    /**
     * Source of per-conversation unread counts; it is replaced through setDb.
     */
    private NoticeDB db;
    /**
     * Holds the attendance unread count, keyed by user id.
     */
    private final PreferenceModel preferenceModel;

    public ContentAreaAdapter(Context context, List<HomePageMsg> list, DelMshListener delMshListener, SetTopListener setTopListener,
            LoginedUser loginedUser, EtohUserDaoAdapter etohUserDaoAdapter, NoticeDB db, PreferenceModel preferenceModel) {
        this.context = context;
        this.list = list;
        this.delMshListener = delMshListener;
        this.setTopListener = setTopListener;
        this.loginedUser = loginedUser;
        this.etohUserDaoAdapter = etohUserDaoAdapter;
        this.db = db;
        this.preferenceModel = preferenceModel;
    }

    /** 换成新的列表（之后删行直接改这个列表） */
    public void notifyDataSetChanged(List<HomePageMsg> list, LoginedUser loginedUser) {
        this.list = list;
        this.loginedUser = loginedUser;
        notifyDataSetChanged();
    }

    /**
     * Redraws so the rows reread their counts from the new database.
     */
    public void setDb(NoticeDB db) {
        this.db = db;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; every field and both listeners are set again below, so no value from
        // an earlier row is left behind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.content_area_item, parent, false);
        }
        final HomePageMsg m = list.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(getTitle(m));
        ((TextView) convertView.findViewById(R.id.item_content)).setText(getContent(m));
        ((TextView) convertView.findViewById(R.id.item_time)).setText(DateUtils.getMsgLatestTimeString(m.getModifyTime()));
        int unread = getUnread(m);
        TextView unreadView = (TextView) convertView.findViewById(R.id.item_unread);
        // A count of zero or below shows no number.
        unreadView.setText(unread > 0 ? String.valueOf(unread) : "");
        // 只有红点（圈子）时不显示数字
        unreadView.setVisibility(unread > 0 || m.getUnreadState() == 1 ? View.VISIBLE : View.GONE);
        // Pinned rows (topTime above zero) get a grey background and others are white, which also
        // resets recycled rows.
        convertView.setBackgroundColor(m.getTopTime() > 0 ? Color.parseColor("#f0f0f0") : Color.WHITE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(m);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(m);
                // Returning true consumes the long press, so it does not also fire the click.
                return true;
            }
        });
        return convertView;
    }

    /** 单聊、群聊的未读数记在会话计数里，考勤的在设置里，其余在行里 */
    private int getUnread(HomePageMsg m) {
        // For example, a GROUP row with contentId g1 reads conversation_count:g1 from the
        // NoticeDB.
        switch (m.getType()) {
        case PERSON:
        case GROUP:
            return db.getIntegerValue("conversation_count:" + m.getContentId());
        case ATTENDANCE:
            // Defaults to 0 when the key is missing; the key carries the user id, so each account
            // keeps its own count.
            return (Integer) preferenceModel.getSystemProperties("attendance_unreadnum" + loginedUser.getUserId(), 0, Types.INTEGER);
        default:
            return m.getUnreadedNum();
        }
    }

    /** 单聊显示对方的名字（有备注名时用备注名），群聊显示群名，没有标题的显示类型名 */
    private String getTitle(HomePageMsg m) {
        switch (m.getType()) {
        case PERSON:
            // Fetches only the name and icon; a missing user falls back to the row's stored title
            // before RemarkNameUtil applies any remark name.
            EtohUser user = etohUserDaoAdapter.getEtohUserOnlyNameAndIcon(m.getContentId());
            return RemarkNameUtil.getShowName(loginedUser.getUserId(), m.getContentId(), user == null ? m.getTitle() : user.getName());
        case GROUP:
            MsgGroup group = DBManager.getMsgGroupDaoAdapter().getGroup(m.getContentId(), loginedUser.getUserId());
            if (group != null) {
                return group.getName();
            }
            // 没有这个群时同其他行
        default:
            return Validators.isEmpty(m.getTitle()) ? m.getType().getNameValue() : m.getTitle();
        }
    }

    /** 单聊、群聊显示最后一条消息，系统、应用通知显示最新类别的最后一条，新好友显示最新请求的验证信息 */
    private String getContent(HomePageMsg m) {
        String userId = loginedUser.getUserId();
        switch (m.getType()) {
        case PERSON:
        case GROUP:
            // Looked up by user, conversation type and peer or group id, so the text matches this
            // row's conversation.
            MsgDetail last = DBManager.getMsgDetailDaoAdapter().getLastMsgDetail(userId, m.getType().getValue(), m.getContentId());
            // Only group rows pass a group id to the formatting helpers; person rows pass null.
            String groupId = m.getType() == NewMsgTypeEnum.GROUP ? m.getContentId() : null;
            // With no stored message, the row's own content is shown.
            if (last == null) {
                return m.getContent();
            } else if (last.getMsgType() == -1) {
                return ChatUtils.forCancelTypeMessage(last.getFromUserId(), userId, null, groupId);
            } else if (last.getMsgType() == MsgType.NOTICE.getValue()) {
                return ChatUtils.forNoticeTypeMessage(last.getContent(), userId, groupId);
            } else if (last.getMsgType() == MsgType.IMAGE.getValue()) {
                return "[图片]";
            } else if (last.getMsgType() == MsgType.VOICE.getValue()) {
                return "[语音]";
            }
            return last.getContent();
        case SYS_NOTICE:
        case APP_NOTICE:
            // Uses the newest category for this notice type; if none is found, the row content is
            // shown.
            NoticeCategory category = DBManager.getNoticeCategoryDaoAdapter().getLastestNoticeCategory(userId, m.getType().getValue());
            return category == null ? m.getContent() : category.getLastMsg();
        case NEW_FRIEND:
            // Shows the latest friend request's verification text, ignoring the row's own content.
            return DBManager.getFriendRequestDaoAdapter().getLatestVerifyMessage(userId);
        default:
            return m.getContent();
        }
    }

    private void showMenu(final HomePageMsg m) {
        // Decided from the row when the menu opens, so the menu label and the flag passed to
        // setTop agree.
        final boolean isInTopArea = m.getTopTime() > 0;
        String[] items = { isInTopArea ? "取消置顶" : "置顶", "删除" };
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped item's index: 0 is pin or unpin, 1 is delete.
                if (which == 0) {
                    setTopListener.setTop(isInTopArea, m);
                } else {
                    delMshListener.deleteMsg(m);
                }
            }
        }).show();
    }

    /**
     * Builds the intent for the row's type; each target reads its own extra keys, for example chat
     * gets toType and toId, and attendance gets child_id.
     */
    private void open(HomePageMsg m) {
        Intent intent = new Intent();
        switch (m.getType()) {
        case PERSON:
        case GROUP:
            intent.setClass(context, ChatActivity.class);
            intent.putExtra("toType", m.getType().getValue());
            intent.putExtra("toId", m.getContentId());
            break;
        case SUBSCRIPTION:
            intent.setClass(context, SubscriptionMsgListActivity.class);
            intent.putExtra("publicId", m.getContentId());
            break;
        case ATTENDANCE:
            intent.setClass(context, AttendanceActivity.class);
            intent.putExtra("child_id", m.getChildId());
            break;
        case SYS_NOTICE:
        case APP_NOTICE:
            intent.setClass(context, NoticeCategoryActivity.class);
            intent.putExtra("notice_super_type", m.getType().getValue());
            break;
        case NOTICE:
            intent.setClass(context, UnitNoticeActivity.class);
            // Opens the first tab, addressed to the logged-in user.
            intent.putExtra("param.current.tab", 0);
            intent.putExtra("param.toId", loginedUser.getUserId());
            break;
        case BANJIQUAN:
            intent.setClass(context, ClassCircleActivity.class);
            intent.putExtra("groupId", m.getContentId());
            intent.putExtra("groupName", m.getTitle());
            break;
        case CIRCLE_ENTRANCE:
            intent.setClass(context, MyCircleActivity.class);
            intent.putExtra("circleId", m.getContentId());
            intent.putExtra("circleName", m.getTitle());
            break;
        case NEW_FRIEND:
            intent.setClass(context, NewContactActivity.class);
            break;
        default:
            // Types with no screen return without starting anything.
            return;
        }
        context.startActivity(intent);
    }
}
