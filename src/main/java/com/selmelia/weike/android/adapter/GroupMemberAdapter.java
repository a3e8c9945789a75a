/*
 * Feeds a grid of member cells: the first users.size() positions each show one member's avatar and
 * display name, and when the constructor's showDelete flag is on, one extra trailing cell toggles
 * a delete mode. The mode lives in the showDelete field, and the notifyDataSetChanged overloads
 * set it, optionally swap in a copied member list, and redraw. In delete mode each member other
 * than the login user and adminId gets a delete button, whose click hands that EtohUser to the
 * callback set through setdeleteBtnLister.
 */
package com.selmelia.weike.android.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmelia.weike.android.R;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.interfaces.Callback2;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;

import java.util.ArrayList;
import java.util.List;

import net.quatenex.weixinserver.enums.ToType;

/**
 * 聊天设置页的成员格子：头像和名字（名字控件以 userId 为 tag）；群主多一格“移除”，点它进入删除状态，
 * 这时除自己外每个成员有删除按钮，点下把该成员（EtohUser）交给删除回调
 */
public class GroupMemberAdapter extends BaseAdapter {

    private final Context context;
    private final String adminId;
    /**
     * Fixed at construction from the showDelete argument; it decides whether the trailing remove
     * cell exists, while the showDelete field below holds the mode that gets toggled.
     */
    private final boolean canDelete;
    private List<EtohUser> users;
    private final String groupId;
    private final int toType;
    private final String loginUserId;
    /**
     * Current delete mode, off at first; the remove cell flips it and getView reads it for each
     * member cell.
     */
    private boolean showDelete = false;
    private Callback2 deleteBtnLister;

    public GroupMemberAdapter(Context context, String adminId, boolean showDelete, boolean hasOpen, List<EtohUser> users,
            String groupId, int toType, String loginUserId, UserType loginUserType, int chatGroupVersionTag) {
        this.context = context;
        this.adminId = adminId;
        this.canDelete = showDelete;
        // 复制一份：界面在后台线程里增删它的列表，只经 notifyDataSetChanged 换进来
        this.users = new ArrayList<EtohUser>(users);
        this.groupId = groupId;
        this.toType = toType;
        this.loginUserId = loginUserId;
    }

    public void setdeleteBtnLister(Callback2 deleteBtnLister) {
        this.deleteBtnLister = deleteBtnLister;
    }

    /** 是否在删除状态 */
    public boolean isShowDelete() {
        return showDelete;
    }

    /** 进入或退出删除状态 */
    public void notifyDataSetChanged(boolean showDelete) {
        this.showDelete = showDelete;
        notifyDataSetChanged();
    }

    /** 换成这些成员，并进入或退出删除状态 */
    public void notifyDataSetChanged(List<EtohUser> users, boolean showDelete) {
        // Copied so later changes to the caller's list do not alter what the grid shows until the
        // next call.
        this.users = new ArrayList<EtohUser>(users);
        notifyDataSetChanged(showDelete);
    }

    @Override
    public int getCount() {
        // One cell per member plus the remove cell when deletion is allowed, e.g. 5 members give 6
        // cells with the remove cell at position 5.
        return users.size() + (canDelete ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The remove cell has no member behind it, so it maps to null.
        return position < users.size() ? users.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the listeners, tag and visibility of whatever cell it showed
        // before, so both branches below reset them.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.group_member_item, parent, false);
        ImageView icon = (ImageView) view.findViewById(R.id.member_icon);
        TextView name = (TextView) view.findViewById(R.id.member_name);
        View delete = view.findViewById(R.id.member_delete);
        // Position users.size() exists only when canDelete added the extra cell.
        if (position == users.size()) {
            icon.setImageDrawable(new ColorDrawable(0xffdddddd));
            name.setText("移除");
            // Clears the tag so a recycled member view does not leave a stale userId on the remove
            // cell.
            name.setTag(null);
            delete.setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the mode and redraws, so every member cell shows or hides its delete
                    // button.
                    notifyDataSetChanged(!showDelete);
                }
            });
            return view;
        }
        final EtohUser user = users.get(position);
        String url = user.getHeadIconUrl();
        // Only addresses starting with "http" go to the remote loader; null or any other value
        // falls back to the default avatar.
        if (url != null && url.startsWith("http")) {
            BitmapUtils.loadImg4Url(context, icon, url, ImageEnums.AVATAR_SMALL);
        } else {
            icon.setImageResource(R.drawable.avatar_default);
        }
        // Group chats show the name from RemarkNameUtil for the login user in this group; other
        // chat types show the user's own name.
        name.setText(toType == ToType.GROUP.getValue()
                ? RemarkNameUtil.getShowName(loginUserId, user.getUserId(), groupId, user.getName()) : user.getName());
        name.setTag(user.getUserId());
        // The login user and the admin never get a delete button, even in delete mode.
        boolean deletable = showDelete && !user.getUserId().equals(loginUserId) && !user.getUserId().equals(adminId);
        delete.setVisibility(deletable ? View.VISIBLE : View.GONE);
        // Set even when the button is hidden; the null check lets a click arrive before
        // setdeleteBtnLister has been called.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteBtnLister != null) {
                    deleteBtnLister.callback(user);
                }
            }
        });
        // Drops the toggle listener a recycled remove cell may have left, so tapping a member cell
        // does not switch the mode.
        view.setOnClickListener(null);
        return view;
    }
}
