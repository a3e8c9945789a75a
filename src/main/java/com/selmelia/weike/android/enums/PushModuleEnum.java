/*
 * Names the push-notification providers, each constant overriding getValue with a code and
 * getNameValue with an inline Chinese label. The codes 0 to 5 follow declaration order, so
 * getValue() equals ordinal() for every constant. No lookup from a code back to a constant is
 * defined here.
 */
package com.selmelia.weike.android.enums;

public enum PushModuleEnum {
    BAIDU {
        @Override
        public int getValue() {
            return 0;
        }

        @Override
        public String getNameValue() {
            return "百度云推";
        }
    },
    GETUI {
        @Override
        public int getValue() {
            return 1;
        }

        @Override
        public String getNameValue() {
            return "个推";
        }
    },
    HUAWEI {
        @Override
        public int getValue() {
            return 2;
        }

        @Override
        public String getNameValue() {
            return "华为推送";
        }
    },
    XIAOMI {
        @Override
        public int getValue() {
            return 3;
        }

        @Override
        public String getNameValue() {
            return "小米推送";
        }
    },
    MEIZU {
        @Override
        public int getValue() {
            return 4;
        }

        @Override
        public String getNameValue() {
            return "魅族推送";
        }
    },
    OPPO {
        @Override
        public int getValue() {
            return 5;
        }

        @Override
        public String getNameValue() {
            return "OPPO推送";
        }
    };

    /**
     * Each constant must override both methods, so a new provider needs its own code and label
     * before the enum compiles.
     */
    public abstract String getNameValue();

    public abstract int getValue();
}
