/*
 * Maps the account-type codes 1, 4, 5 and 6 to constants with Chinese labels, each constant
 * overriding getValue and getNameValue. The static get(int) and getNameValue(int) scan values() to
 * go from a code back to a constant or its label.
 */
package com.selmelia.weike.android.enums;

public enum PublicTypeEnum {

    //公众号类型 1,机构 4,个人 5,应用 6,服务号
    PERSONAL {
        @Override
        public int getValue() {
            // Declaration order does not follow the codes: PERSONAL comes first with 4 while UNIT
            // has 1, so ordinal() and compareTo do not sort by code.
            return 4;
        }

        @Override
        public String getNameValue() {
            return TYPE_PERSONAL;
        }
    },
    UNIT {
        @Override
        public int getValue() {
            return 1;
        }

        @Override
        public String getNameValue() {
            return TYPE_UNIT;
        }
    },
    APP {
        @Override
        public int getValue() {
            return 5;
        }

        @Override
        public String getNameValue() {
            return TYPE_APP;
        }
    },
    SERVICE {
        @Override
        public int getValue() {
            return 6;
        }

        @Override
        public String getNameValue() {
            return TYPE_SERVICE;
        }
    };

    private static final String TYPE_PERSONAL = "个人";
    private static final String TYPE_UNIT = "机构";
    private static final String TYPE_APP = "应用";
    private static final String TYPE_SERVICE = "服务号";

    public static PublicTypeEnum get(int value) {
        for (PublicTypeEnum pte : PublicTypeEnum.values()) {
            if (pte.getValue() == value) {
                return pte;
            }
        }
        // Codes 2 and 3, like any other unlisted number, give null here and an empty string from
        // getNameValue(int).
        return null;
    }

    public static String getNameValue(int value) {
        for (PublicTypeEnum pte : PublicTypeEnum.values()) {
            if (pte.getValue() == value) {
                return pte.getNameValue();
            }
        }
        return "";
    }

    public abstract String getNameValue();

    public abstract int getValue();
}
