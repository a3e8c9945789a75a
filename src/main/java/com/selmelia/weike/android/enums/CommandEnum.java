/*
 * Defines the fixed set of commands passed between parts of the app, each pairing a numeric code
 * from getValue with a Chinese label from getNameValue. Each constant has its own body that
 * overrides both abstract methods. The body returns a literal code and one of the private label
 * constants declared after the constant list. Codes run from 0 to 28 with no 4, so a code is not
 * the same as ordinal(). No lookup from a code back to a constant exists here, so any caller
 * matching an incoming number has to compare getValue() itself.
 */
package com.selmelia.weike.android.enums;

public enum CommandEnum {
    //0 刷新全部页脚数字
    ALL_NEW {
        @Override
        public int getValue() {
            return 0;
        }

        @Override
        public String getNameValue() {
            return ALL_NEW_TYPE;
        }
    },
    //1 刷新页脚消息数
    MSG_NEW {
        @Override
        public int getValue() {
            return 1;
        }

        @Override
        public String getNameValue() {
            return MSG_NEW_TYPE;
        }
    },
    //2 刷新页脚学习宝数
    STUDY_NEW {
        @Override
        public int getValue() {
            return 2;
        }

        @Override
        public String getNameValue() {
            return STUDY_NEW_TYPE;
        }
    },
    //3 刷新页脚通讯录数
    CONTACT_NEW {
        @Override
        public int getValue() {
            return 3;
        }

        @Override
        public String getNameValue() {
            return CONTACT_NEW_TYPE;
        }
    },
    //5 刷新我的信息
    MY_INFO {
        @Override
        public int getValue() {
            // Code 4 is skipped here, so from this constant onward getValue() runs one ahead of
            // ordinal(). MY_INFO has ordinal 4 but value 5, and the last constant has ordinal 27
            // but value 28.
            return 5;
        }

        @Override
        public String getNameValue() {
            return MY_INFO_TYPE;
        }
    },
    //6 刷新我的积分等级
    MY_INTEGRA {
        @Override
        public int getValue() {
            return 6;
        }

        @Override
        public String getNameValue() {
            return MY_INTEGRA_TYPE;
        }
    },
    //7 socket 连接成功
    SOCKET_READY {
        @Override
        public int getValue() {
            return 7;
        }

        @Override
        public String getNameValue() {
            return SOCKET_READY_TYPE;
        }
    },
    //8 socket 连接失败
    SOCKET_ERROR {
        @Override
        public int getValue() {
            return 8;
        }

        @Override
        public String getNameValue() {
            return SOCKET_ERROR_TYPE;
        }
    },
    //9 消息页公众号
    MSG_SUBSCRIPTION {
        @Override
        public int getValue() {
            return 9;
        }

        @Override
        public String getNameValue() {
            return MSG_SUBSCRIPTION_TYPE;
        }
    },
    //10 刷新消息页消息列表
    MSG_MSGLIST {
        @Override
        public int getValue() {
            return 10;
        }

        @Override
        public String getNameValue() {
            return MSG_MSGLIST_TYPE;
        }
    },
    //11 应用程序返回退出
    EXIT {
        @Override
        public int getValue() {
            return 11;
        }

        @Override
        public String getNameValue() {
            return EXIT_TYPE;
        }
    },
    //  12 刷新通讯录班级
    CONTACT_CLASS_RELOAD {
        @Override
        public int getValue() {
            return 12;
        }

        @Override
        public String getNameValue() {
            return CONTACT_CLASS_RELOAD_TYPE;
        }
    },
    //  13 刷新通讯录好友
    CONTACT_FRIEND_RELOAD {
        @Override
        public int getValue() {
            return 13;
        }

        @Override
        public String getNameValue() {
            return CONTACT_FRIEND_RELOAD_TYPE;
        }
    },
    //  14 刷新页脚皮肤
    REFRESH_SKIN {
        @Override
        public int getValue() {
            return 14;
        }

        @Override
        public String getNameValue() {
            return REFRESH_SKIN_TYPE;
        }
    },
    //  15 刷新公告
    REFRESH_NOTICE {
        @Override
        public int getValue() {
            return 15;
        }

        @Override
        public String getNameValue() {
            return REFRESH_NOTICE_TYPE;
        }
    },
    //切换账号时刷新公告
    REFRESH_NOTICE2 {
        @Override
        public int getValue() {
            // REFRESH_NOTICE2 has its own code, 16, one past REFRESH_NOTICE's 15, and its own
            // label, so the two are distinct commands.
            return 16;
        }

        @Override
        public String getNameValue() {
            return REFRESH_NOTICE2_TYPE;
        }
    },
    //刷新工作页脚红点
    REFRESH_FRAGMENT5_WORD {
        @Override
        public int getValue() {
            return 17;
        }

        @Override
        public String getNameValue() {
            // Label field names do not always mirror constant names: this one uses
            // REFRESH_WORK_WORD, DUBAN_PENDING uses DUBAN_LIST and REFRESH_MSG_CALLBACK uses
            // REFRESH_MSG_TIP.
            return REFRESH_WORK_WORD;
        }
    },

    /**
     * DUBAN_PENDING through CHECK_FRIEND have no number comment of their own. Their codes run 18
     * to 23 in declaration order, and their labels come from the *_LIST constants below, with
     * WORK_NEW reading WORK_LIST.
     */
    DUBAN_PENDING {
        @Override
        public int getValue() {
            return 18;
        }

        @Override
        public String getNameValue() {
            return DUBAN_LIST;
        }
    },

    YUEBAN_PENDING {
        @Override
        public int getValue() {
            return 19;
        }

        @Override
        public String getNameValue() {
            return YUEBAN_LIST;
        }
    },

    SIGN_PENDING {
        @Override
        public int getValue() {
            return 20;
        }

        @Override
        public String getNameValue() {
            return SIGN_LIST;
        }
    },

    FORWORD_PENDING {
        @Override
        public int getValue() {
            return 21;
        }

        @Override
        public String getNameValue() {
            return FORWORD_LIST;
        }
    },

    WORK_NEW {
        @Override
        public int getValue() {
            return 22;
        }

        @Override
        public String getNameValue() {
            return WORK_LIST;
        }
    },

    CHECK_FRIEND {
        @Override
        public int getValue() {
            return 23;
        }

        @Override
        public String getNameValue() {
            return CHECK_FRIEND_LIST;
        }
    },
    //刷新消息tab数据
    REFRESH_MSG_CALLBACK {
        @Override
        public int getValue() {
            return 24;
        }

        @Override
        public String getNameValue() {
            return REFRESH_MSG_TIP;
        }
    },
    //消息页下拉刷新
    MSG_PULL_DOWN_REFRESH {
        @Override
        public int getValue() {
            return 25;
        }

        @Override
        public String getNameValue() {
            return MSG_PULL_DOWN_REFRESH_TIP;
        }
    },
    //清空刷新最新消息标志
    CLEAR_REFRESH_LATEST_MSG_TAG {
        @Override
        public int getValue() {
            return 26;
        }

        @Override
        public String getNameValue() {
            return CLEAR_REFRESH_LATEST_MSG_TAG_TIP;
        }
    },
    //  27 通讯录显示返回按钮
    NEW_CONTACT {
        @Override
        public int getValue() {
            return 27;
        }

        @Override
        public String getNameValue() {
            return NEW_CONTACT_TIP;
        }
    },
    //刷新首页功能模块列表
    REFRESH_FUNCTION_MODULE_LIST {
        @Override
        public int getValue() {
            // 28 is the highest code in use. Nothing here checks that codes are unique, so a new
            // constant given an existing value could not be told apart from the older one by
            // anything that compares getValue().
            return 28;
        }

        @Override
        public String getNameValue() {
            return REFRESH_FUNCTION_MODULE_LIST_TIP;
        }
    };

    /**
     * Java requires enum constants to be declared first, so the labels come after them. The
     * constant bodies can still read these private static finals because they use them only inside
     * methods, which run after class initialisation, never in a constructor.
     */
    private static final String ALL_NEW_TYPE = "刷新全部页脚数字";
    private static final String REFRESH_SKIN_TYPE = "刷新页脚皮肤";

    private static final String MSG_NEW_TYPE = "刷新页脚消息数";
    private static final String STUDY_NEW_TYPE = "刷新页脚学习宝数";
    private static final String CONTACT_NEW_TYPE = "刷新页脚通讯录数";

    private static final String MY_INFO_TYPE = "刷新我的信息";
    private static final String MY_INTEGRA_TYPE = "刷新我的积分等级";

    private static final String SOCKET_READY_TYPE = "socket连接成功";
    private static final String SOCKET_ERROR_TYPE = "socket连接失败";

    private static final String MSG_SUBSCRIPTION_TYPE = "消息页公众号";
    private static final String MSG_MSGLIST_TYPE = "刷新消息页消息列表";

    private static final String EXIT_TYPE = "应用程序返回退出";

    private static final String CONTACT_CLASS_RELOAD_TYPE = "刷新通讯录班级";
    private static final String CONTACT_FRIEND_RELOAD_TYPE = "刷新通讯录好友";
    private static final String REFRESH_NOTICE_TYPE = "刷新公告";
    private static final String REFRESH_NOTICE2_TYPE = "切换账号时刷新公告";

    private static final String REFRESH_WORK_WORD = "刷新工作页脚红点";

    private static final String DUBAN_LIST = "刷新督办列表";
    private static final String YUEBAN_LIST = "刷新阅办列表";
    private static final String SIGN_LIST = "刷新签收列表";
    private static final String FORWORD_LIST  = "刷新转发列表";
    private static final String WORK_LIST  = "工作红点";

    private static final String CHECK_FRIEND_LIST = "检查好友变更";
    private static final String REFRESH_MSG_TIP = "刷新消息tab数据";

    private static final String MSG_PULL_DOWN_REFRESH_TIP = "消息页下拉刷新";

    private static final String CLEAR_REFRESH_LATEST_MSG_TAG_TIP = "清空刷新最新消息标志";

    private static final String NEW_CONTACT_TIP = "通讯录显示返回按钮";

    private static final String REFRESH_FUNCTION_MODULE_LIST_TIP = "刷新首页功能模块列表";

    /**
     * Each constant must override both abstract methods, so a new constant will not compile until
     * it supplies a code and a label.
     */
    public abstract String getNameValue();

    public abstract int getValue();
}
