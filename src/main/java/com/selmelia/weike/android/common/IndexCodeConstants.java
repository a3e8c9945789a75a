/*
 * Builds the list of homepage quick-entry modules for a logged-in user. getModuleList reads a JSON
 * string stored per user in NoticeDB under PreferenceConstants.INDEX_FAST_MODULE and parses it
 * into IndexFast entries. It then drops the entries hasModule rejects, orders the rest with
 * sortList and keeps at most eight. The string constants are the module codes that hasModule
 * compares with each entry's code.
 */
package com.selmelia.weike.android.common;

import android.content.Context;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.IndexFast;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.util.JsonEntityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 主页提示信息界面的固定键值对
 */
public class IndexCodeConstants
{
    /**
     * These codes are compared with IndexFast.getCode(), and only BJTZ, KCB and BJJNC can be
     * hidden by hasModule.
     */
    public static final String WDBJ = "wdbj"; // 我的班级
    public static final String KCB = "kcb"; // 课程表
	public static final String FCJ = "fcj";
    public static final String TXL = "txl";
    public static final String DWTZ = "dwtz";
    public static final String XXTZ = "xxtz";
    public static final String CJD = "cjd";
    public static final String WDHZ = "wdhz";
    public static final String BJTZ = "bjtz"; // 班级通知
    public static final String BJJNC = "bjjnc";
    public static final String YDYY = "ydyy";

    

    public static List<IndexFast> getModuleList(Context context, LoginedUser loginedUser)
    {
        if(loginedUser == null)
        {
            // Both empty cases return Collections.emptyList(), which is immutable, so callers must
            // not add to or remove from the result.
            return Collections.emptyList();
        }
        NoticeDB noticeDB = new NoticeDB(context, loginedUser.getUserId());
        String jsonList = noticeDB.getStringValue(PreferenceConstants.INDEX_FAST_MODULE);
        List<IndexFast> indexFastList = JsonEntityUtils.getIndexModuleList(jsonList);

        if (Validators.isEmpty(indexFastList))
        {
            return Collections.emptyList();
        }
        else
        {
            // Entries are removed from a copy while the original is iterated, which avoids a
            // ConcurrentModificationException; remove drops the first equal element, so each
            // rejected duplicate removes one entry per pass.
            List<IndexFast> list = new ArrayList<IndexFast>(indexFastList);
            for (IndexFast indexFast : indexFastList)
            {
                String code = indexFast.getCode();
                if (!hasModule(loginedUser, code)) {
                    list.remove(indexFast);
                }
            }
            sortList(list);
            // Sorting comes before truncation so the eight entries with the lowest display order
            // are kept; subList returns a view backed by the copy.
            if (list.size() > 8){
                list = list.subList(0,8);
            }
            return list;
        }
    }

    /**
     * Any code not matched below, including unknown ones, is shown. BJTZ needs a class from the
     * user or from the database, KCB needs the user's own classes, and BJJNC is hidden only for
     * parents without children.
     */
    private static boolean hasModule(LoginedUser loginedUser, String code){
        if (IndexCodeConstants.BJTZ.equals(code)) {
            List<Clazz> clazzList = loginedUser.getClassList();// 我的班级
            // 该用户所有班级列表
            List<Clazz> notClazzList = DBManager.getHomePageMsgListDaoAdapter().getAllClazzLists(loginedUser.getUserId(), loginedUser.isJxhdEnable());
            if(Validators.isEmpty(clazzList) && Validators.isEmpty(notClazzList))
            {
                return false;
            }else{
                return true;
            }
        } else if (IndexCodeConstants.DWTZ.equals(code)) {
            return true;
        } else if (IndexCodeConstants.XXTZ.equals(code)) {
            return true;
        } else if (IndexCodeConstants.FCJ.equals(code)) {
            return true;
        } else if (IndexCodeConstants.CJD.equals(code)) {
            return true;
        } else if (IndexCodeConstants.WDBJ.equals(code)) {
            return true;
        } else if (IndexCodeConstants.WDHZ.equals(code)) {
            return true;
        } else if (IndexCodeConstants.TXL.equals(code)) {
            return true;
        } else if (IndexCodeConstants.KCB.equals(code)) {
            List<Clazz> clazzList = loginedUser.getClassList();// 我的班级
            if(!Validators.isEmpty(clazzList))
            {
                return true;
            }else{
                return false;
            }
        } else if (IndexCodeConstants.BJJNC.equals(code)) {
            if(loginedUser.getUserType() == UserType.PARENT)
            {//家长用户，有子女才显示
                if(Validators.isEmpty(loginedUser.getChildList()))// 我的子女
                {
                    return false;
                }else{
                    return true;
                }
            }
            return true;
        } else if (IndexCodeConstants.YDYY.equals(code)) {
            return true;
        }
        return true;
    }

    private static void sortList(List<IndexFast> list){
        // Sorts by ascending display order; Collections.sort is stable, so entries with equal
        // order keep their parsed order, e.g. orders 3, 1, 1 become 1, 1, 3.
        Collections.sort(list,new Comparator<IndexFast>() {
            @Override
            public int compare(IndexFast lhs, IndexFast rhs) {
                if(lhs.getDisplayOrder() > rhs.getDisplayOrder()){
                    return 1;
                }else if(lhs.getDisplayOrder() < rhs.getDisplayOrder()){
                    return -1;
                }else{
                    return 0;
                }
            }
        });
    }

}
