/*
 * Lists the supported areas, with each constant body returning a fixed int value, a lowercase
 * code, a display name and a start year as text. The codes and names come from the private string
 * fields declared after the constants. getAreaType turns a code string back into a constant by
 * comparing it with each constant's getCode() in turn, and falls back to WEIKE when none matches.
 * The values run from 0 to 13 in declaration order, so they equal ordinal() today, but they are
 * hard-coded and would not follow a reordering.
 */
package com.selmelia.weike.android.enums;

public enum AreaTypeEnum {
    /**
     * The fallback area: value 0, code "weike" and the earliest start year, 2014; getAreaType
     * returns it for any code it does not recognize.
     */
    WEIKE {
        @Override
        public int getValue() {
            return 0;
        }

        @Override
        public String getCode() {
            return WEIKE_CODE;
        }

        @Override
        public String getNameValue() {
            return WEIKE_NAMW;
        }

        @Override
        public String getAppStartYear() {
            return "2014";
        }
    },

    /**
     * UCAN is the only constant whose start year is 2016.
     */
    UCAN {
        @Override
        public int getValue() {
            return 1;
        }

        @Override
        public String getCode() {
            return UCAN_CODE;
        }

        @Override
        public String getNameValue() {
            return UCAN_NAMW;
        }

        @Override
        public String getAppStartYear() {
            return "2016";
        }
    },
    /**
     * BINJIANG through SONGPAN all return the start year 2017, as a String, so callers must
     * compare it as text or parse it.
     */
    BINJIANG {
        @Override
        public int getValue() {
            return 2;
        }

        @Override
        public String getCode() {
            return BINJIANG_CODE;
        }

        @Override
        public String getNameValue() {
            return BINJIANG_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2017";
        }
    },
    XINGHUA {
        @Override
        public int getValue() {
            return 3;
        }

        @Override
        public String getCode() {
            return XINGHUA_CODE;
        }

        @Override
        public String getNameValue() {
            return XINGHUA_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2017";
        }
    },

    JILIN{
        @Override
        public int getValue() {
            return 4;
        }

        @Override
        public String getCode() {
            return JILIN_CODE;
        }

        @Override
        public String getNameValue() {
            return JILIN_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2017";
        }
    },

    LANZHOU{
        @Override
        public int getValue() {
            return 5;
        }

        @Override
        public String getCode() {
            return LANZHOU_CODE;
        }

        @Override
        public String getNameValue() {
            return LANZHOU_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2017";
        }
    },

    SONGPAN{
        @Override
        public int getValue() {
            return 6;
        }

        @Override
        public String getCode() {
            return SONGPAN_CODE;
        }

        @Override
        public String getNameValue() {
            return SONGPAN_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2017";
        }
    },

    /**
     * Every constant from SHANXIOA to QIANXI returns the start year 2018.
     */
    SHANXIOA{
        @Override
        public int getValue() {
            return 7;
        }

        @Override
        public String getCode() {
            return SHANXIOA_CODE;
        }

        @Override
        public String getNameValue() {
            return SHANXIOA_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2018";
        }
    },

    GUANKONG{
        @Override
        public int getValue() {
            return 8;
        }

        @Override
        public String getCode() {
            return GUANKONG_CODE;
        }

        @Override
        public String getNameValue() {
            return GUANKONG_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2018";
        }
    },

    /**
     * The code "custom" is matched like any other code and gets no special handling in
     * getAreaType.
     */
    CUSTOM{
        @Override
        public int getValue() {
            return 9;
        }

        @Override
        public String getCode() {
            return CUSTOM_CODE;
        }

        @Override
        public String getNameValue() {
            return CUSTOM_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2018";
        }
    },

    YOUKEN{
        @Override
        public int getValue() {
            return 10;
        }

        @Override
        public String getCode() {
            return YOUKEN_CODE;
        }

        @Override
        public String getNameValue() {
            return YOUKEN_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2018";
        }
    },

    CHENGDE{
        @Override
        public int getValue() {
            return 11;
        }

        @Override
        public String getCode() {
            return CHENGDE_CODE;
        }

        @Override
        public String getNameValue() {
            return CHENGDE_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2018";
        }
    },

    XIZANG{
        @Override
        public int getValue() {
            return 12;
        }

        @Override
        public String getCode() {
            return XIZANG_CODE;
        }

        @Override
        public String getNameValue() {
            return XIZANG_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2018";
        }
    },

    /**
     * QIANXI is the last constant, with value 13. A new constant needs a value not yet used (14
     * would be next), its own code and name fields, and a branch in getAreaType.
     */
    QIANXI{
        @Override
        public int getValue() {
            return 13;
        }

        @Override
        public String getCode() {
            return QIANXI_CODE;
        }

        @Override
        public String getNameValue() {
            return QIANXI_NAME;
        }

        @Override
        public String getAppStartYear() {
            return "2018";
        }
    };


    /**
     * These private static final String literals are compile-time constants, so the constant
     * bodies above can read them even though they are declared after the enum list.
     */
    private static final String WEIKE_CODE = "weike";
    private static final String WEIKE_NAMW = "示例平台A";

    private static final String UCAN_CODE = "ucan";
    private static final String UCAN_NAMW = "示例平台B";

    private static final String BINJIANG_CODE = "binjiang";
    private static final String BINJIANG_NAME = "示例平台C";

    private static final String XINGHUA_CODE = "xinghua";
    private static final String XINGHUA_NAME = "示例平台D";

    private static final String JILIN_CODE = "jilin";
    private static final String JILIN_NAME = "示例平台E";

    private static final String LANZHOU_CODE = "lanzhou";
    private static final String LANZHOU_NAME = "示例平台F";

    private static final String SONGPAN_CODE = "songpan";
    private static final String SONGPAN_NAME = "示例平台G";

    private static final String SHANXIOA_CODE = "shanxioa";
    private static final String SHANXIOA_NAME = "示例平台H";

    private static final String GUANKONG_CODE = "guankong";
    /**
     * GUANKONG_NAME holds the same text as WEIKE_NAMW, so getNameValue() cannot tell these two
     * constants apart; use getCode() or getValue() to identify one.
     */
    private static final String GUANKONG_NAME = "示例平台A";

    private static final String CUSTOM_CODE = "custom";
    private static final String CUSTOM_NAME = "示例平台I";

    private static final String YOUKEN_CODE = "youken";
    private static final String YOUKEN_NAME = "示例平台J";

    private static final String CHENGDE_CODE = "chengde";
    private static final String CHENGDE_NAME = "示例平台K";

    private static final String XIZANG_CODE = "xizang";
    private static final String XIZANG_NAME = "示例平台L";

    private static final String QIANXI_CODE = "qianxi";
    private static final String QIANXI_NAME = "示例平台M";

    /**
     * Every constant must override all four of these abstract methods; a new constant that misses
     * one will not compile.
     */
    public abstract int getValue();

    public abstract String getCode();

    public abstract String getNameValue();

    public abstract String getAppStartYear();

    /**
     * Compares str with each code using equals, case-sensitively and in declaration order. A null,
     * unknown or differently cased string such as "UCAN" yields WEIKE rather than null, so a miss
     * looks the same as a real "weike".
     */
    public static AreaTypeEnum getAreaType(String str) {
        if (WEIKE.getCode().equals(str)) {
            return WEIKE;
        } else if (UCAN.getCode().equals(str)) {
            return UCAN;
        } else if (BINJIANG.getCode().equals(str)) {
            return BINJIANG;
        } else if (XINGHUA.getCode().equals(str)) {
            return XINGHUA;
        } else if (JILIN.getCode().equals(str)) {
            return JILIN;
        } else if (LANZHOU.getCode().equals(str)) {
            return LANZHOU;
        } else if (SONGPAN.getCode().equals(str)) {
            return SONGPAN;
        } else if (SHANXIOA.getCode().equals(str)) {
            return SHANXIOA;
        } else if (GUANKONG.getCode().equals(str)) {
            return GUANKONG;
        } else if (CUSTOM.getCode().equals(str)) {
            return CUSTOM;
        } else if (YOUKEN.getCode().equals(str)) {
            return YOUKEN;
        } else if (CHENGDE.getCode().equals(str)) {
            return CHENGDE;
        } else if (XIZANG.getCode().equals(str)) {
            return XIZANG;
        } else if (QIANXI.getCode().equals(str)) {
            return QIANXI;
        }
        // Because of this fallback, a constant added without its own branch above is never
        // returned by this method.
        return WEIKE;
    }


}
