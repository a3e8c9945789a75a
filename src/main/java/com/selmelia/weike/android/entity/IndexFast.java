/*
 * Describes one quick-access module on the home page: a code, name, picture, type, target URL and
 * display order, with accessors only.
 */
package com.selmelia.weike.android.entity;

/**
 * 首页快捷模块，moduleType为1时是网页链接
 */
public class IndexFast {

    private String code;
    private String moduleName;
    private String modulePic;
    /**
     * Per the class comment, 1 marks a web link, with moduleUrl as its target; this class does not
     * check that the two agree.
     */
    private int moduleType;
    private String moduleUrl;
    /**
     * A sort key supplied by callers; this class does no ordering itself.
     */
    private int displayOrder;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModulePic() {
        return modulePic;
    }

    public void setModulePic(String modulePic) {
        this.modulePic = modulePic;
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public String getModuleUrl() {
        return moduleUrl;
    }

    public void setModuleUrl(String moduleUrl) {
        this.moduleUrl = moduleUrl;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
