/*
 * Lists the kinds of incoming message, each constant overriding getValue for a numeric code and
 * getNameValue for a Chinese label. The codes are -1 and 0 to 11, with 7 absent. The static
 * get(int) and getNameValue(int) turn a code back into a constant or its label. Both scan values()
 * in declaration order and compare getValue(), and they differ only in what they return when
 * nothing matches.
 */
package com.selmelia.weike.android.enums;

public enum NewMsgTypeEnum {
    //本地刷新 -1;班级圈 0 ;单聊 1; 群聊 2; 成绩单 3 ;公众号 4; 考勤 5;学校通知 6;系统消息 8; 应用消息 9; 圈子入口 10;  新好友 11
    LOCAL_REFRESH {
        @Override
        public int getValue() {
            // This is the only negative code, and it sits outside the 0 to 11 range. Its label is
            // an inline literal rather than one of the constants below.
            return -1;
        }

        @Override
        public String getNameValue() {
            return "本地刷新";
        }
    },
    BANJIQUAN {
        @Override
        public int getValue() {
            return 0;
        }

        @Override
        public String getNameValue() {
            return BANJIQUAN_STATUS;
        }
    },
    PERSON {
        @Override
        public int getValue() {
            return 1;
        }

        @Override
        public String getNameValue() {
            return PERSON_STATUS;
        }
    },
    GROUP {
        @Override
        public int getValue() {
            return 2;
        }

        @Override
        public String getNameValue() {
            return GROUP_STATUS;
        }
    },
    REPORT {
        @Override
        public int getValue() {
            return 3;
        }

        @Override
        public String getNameValue() {
            return REPORT_STATUS;
        }
    },
    SUBSCRIPTION {
        @Override
        public int getValue() {
            return 4;
        }

        @Override
        public String getNameValue() {
            return SUBSCRIPTION_STATUS;
        }
    },
    ATTENDANCE {
        @Override
        public int getValue() {
            return 5;
        }

        @Override
        public String getNameValue() {
            return ATTENDANCE_STATUS;
        }
    },

    NOTICE {
        @Override
        public int getValue() {
            return 6;
        }

        @Override
        public String getNameValue() {
            return SCHOOL_NOTICE;
        }
    },
    SYS_NOTICE {
        @Override
        public int getValue() {
            // Code 7 is skipped between NOTICE and SYS_NOTICE, so get(7) returns null and
            // getNameValue(7) returns an empty string.
            return 8;
        }

        @Override
        public String getNameValue() {
            return SYSTEM_NOTICE;
        }
    },
    APP_NOTICE {
        @Override
        public int getValue() {
            return 9;
        }

        @Override
        public String getNameValue() {
            return APPLICATION_NOTICE;
        }
    },
    CIRCLE_ENTRANCE {
        @Override
        public int getValue() {
            return 10;
        }

        @Override
        public String getNameValue() {
            return CIRCLE_ENTRANCE_NAME;
        }
    },
    NEW_FRIEND {
        @Override
        public int getValue() {
            return 11;
        }

        @Override
        public String getNameValue() {
            return NEW_FRIEND_NAME;
        }
    };

    private static final String BANJIQUAN_STATUS = "班级圈";
    private static final String PERSON_STATUS = "单聊";
    private static final String GROUP_STATUS = "群聊";
    private static final String REPORT_STATUS = "成绩单";
    private static final String SUBSCRIPTION_STATUS = "公众号";
    private static final String ATTENDANCE_STATUS = "考勤";
    private static final String SCHOOL_NOTICE = "学校通知";
    private static final String SYSTEM_NOTICE = "系统消息";
    private static final String APPLICATION_NOTICE = "应用消息";
    private static final String CIRCLE_ENTRANCE_NAME = "圈子入口";
    private static final String NEW_FRIEND_NAME = "新好友";

    public static NewMsgTypeEnum get(int value) {
        // values() hands back a fresh array on each call, and with twelve constants the scan is
        // short. Codes are unique, so at most one constant can match.
        for (NewMsgTypeEnum nmte:NewMsgTypeEnum.values()){
            if(nmte.getValue() == value){
                return nmte;
            }
        }
        // An unknown code such as 7 or 12 gives null, so callers must check the result before
        // calling methods on it.
        return null;
    }

    /**
     * This static overload sits beside the abstract instance getNameValue(). It finds the constant
     * the same way get does but returns its label.
     */
    public static String getNameValue(int value) {
        for (NewMsgTypeEnum nmte:NewMsgTypeEnum.values()){
            if(nmte.getValue() == value){
                return nmte.getNameValue();
            }
        }
        // An unmatched code yields an empty string instead of null.
        return "";
    }

    public abstract String getNameValue();

    public abstract int getValue();
}
