/*
 * Maps numeric image-kind codes for avatars, pictures, chat and notice images to enum constants
 * and back again. The constructor stores each code, getValue returns it, and the static
 * valueOf(int) reverses the mapping with a switch that lists every code a second time.
 */
package com.selmelia.weike.android.enums;

public enum ImageEnums {

    /**
     * 临时选取
     */
    TEMP(0),


    /**
     * 头像小图
     */
    AVATAR_SMALL(11),

    /**
     * 头像大图
     */
    AVATAR_BIG(12),

    /**
     * 圆角头像小图
     */
    AVATAR_SMALL_C(110),

    /**
     * 班级头像小图
     */
    AVATAR_SMALL_CLASS(113),

    /**
     * 五角星标志头像小图
     */
    AVATAR_SMALL_5R(111),

    /**
     * 十角星标志头像小图
     */
    AVATAR_SMALL_10R(112),

    /**
     * 图片小图
     */
    IMAGE_S(21),

    /**
     * 图片中图
     */
    IMAGE_N(22),

    /**
     * 图片大图
     */
    IMAGE_L(23),

    /**
     * 图片大图-水印
     */
    IMAGE_L_R(24),

    /**
     * 聊天中图
     */
    CHAT_M(31),

    /**
     * 公告中图
     */
    BANNER_M(32),

    /**
     * 瓦片图
     */
    IMAGE_T(4),

    /**
     * 升级脚本临时使用图
     */
    IMAGE_RESOURCE(5);

    /**
     * Set once by the constructor. Codes are not contiguous (0, 4, 5, 11, 12, 21 to 24, 31, 32,
     * 110 to 113), so ordinal() cannot stand in for them.
     */
    private int value;

    private ImageEnums(int type) {
        this.value = type;
    }

    public int getValue() {
        return value;
    }

    /**
     * 未列出的值返回 TEMP
     */
    public static ImageEnums valueOf(int value) {
        // This overload takes an int, while the compiler-generated valueOf(String) still looks
        // constants up by name. The null start is overwritten on every branch, default included,
        // so the method never returns null.
        ImageEnums imageEnum = null;

        // Each case repeats a constructor code, so a new constant needs a matching case here or it
        // maps to TEMP. For example, valueOf(113) gives AVATAR_SMALL_CLASS, while valueOf(13) and
        // valueOf(0) both give TEMP and cannot be told apart afterwards.
        switch (value) {
            case 0:
                imageEnum = ImageEnums.TEMP;
                break;
            case 11:
                imageEnum = ImageEnums.AVATAR_SMALL;
                break;
            case 12:
                imageEnum = ImageEnums.AVATAR_BIG;
                break;
            case 110:
                imageEnum = ImageEnums.AVATAR_SMALL_C;
                break;
            case 113:
                imageEnum = ImageEnums.AVATAR_SMALL_CLASS;
                break;
            case 111:
                imageEnum = ImageEnums.AVATAR_SMALL_5R;
                break;
            case 112:
                imageEnum = ImageEnums.AVATAR_SMALL_10R;
                break;
            case 21:
                imageEnum = ImageEnums.IMAGE_S;
                break;
            case 22:
                imageEnum = ImageEnums.IMAGE_N;
                break;
            case 23:
                imageEnum = ImageEnums.IMAGE_L;
                break;
            case 24:
                imageEnum = ImageEnums.IMAGE_L_R;
                break;
            case 31:
                imageEnum = ImageEnums.CHAT_M;
                break;
            case 32:
                imageEnum = ImageEnums.BANNER_M;
                break;
            case 4:
                imageEnum = ImageEnums.IMAGE_T;
                break;
            case 5:
                imageEnum = ImageEnums.IMAGE_RESOURCE;
                break;
            default:
                imageEnum = ImageEnums.TEMP;
                break;

        }

        return imageEnum;
    }
}
