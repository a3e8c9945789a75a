/*
 * Serializable holder for one user's id, display name, avatar URL and owner type, all set and read
 * through plain accessors with no checks.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 用户，ownerType取UserOwnerTypeEnum的值
 */
public class EtohUser implements Serializable {

    /**
     * A fixed version id keeps already serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String userId;
    private String name;
    private String headIconUrl;
    /**
     * A primitive int, so a user whose owner type was never set reads as 0 rather than null.
     */
    private int ownerType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadIconUrl() {
        return headIconUrl;
    }

    public void setHeadIconUrl(String headIconUrl) {
        this.headIconUrl = headIconUrl;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }
}
