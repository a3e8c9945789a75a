/*
 * Pairs a set of member ids with a state code; both are fixed in the constructor and have getters
 * only.
 */
package com.selmelia.weike.android.entity.chat;

import java.util.Set;

/**
 * 群详情请求的结果：state 0 失败，1 成功，2 群已解散；userIds 是群成员id
 */
public class GroupDetailResponse {

    /**
     * Being a Set, it holds no duplicate ids; it is stored and returned without copying.
     */
    private Set<String> userIds;
    private int state;

    public GroupDetailResponse(Set<String> userIds, int state) {
        this.userIds = userIds;
        this.state = state;
    }

    public Set<String> getUserIds() {
        return userIds;
    }

    public int getState() {
        return state;
    }
}
