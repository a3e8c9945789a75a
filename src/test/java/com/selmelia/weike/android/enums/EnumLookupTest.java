/*
 * Checks the code lookups of several app enums and what each returns for a code it does not know:
 * a fallback constant for some, and null from get with an empty name for others.
 */
package com.selmelia.weike.android.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnumLookupTest {

    @Test
    public void qrCodeFallsBackToUnknown() {
        assertEquals(QRCodeEnum.GROUP_CHAT, QRCodeEnum.valueOf(7));
        assertEquals(QRCodeEnum.UNKNOWN, QRCodeEnum.valueOf(8));
        assertEquals(QRCodeEnum.CIRCLE, QRCodeEnum.valueOfStr("2"));
        assertEquals(QRCodeEnum.UNKNOWN, QRCodeEnum.valueOfStr("x"));
        assertEquals(QRCodeEnum.UNKNOWN, QRCodeEnum.valueOfStr(null));
    }

    @Test
    public void areaTypeFallsBackToWeike() {
        assertEquals(AreaTypeEnum.UCAN, AreaTypeEnum.getAreaType("ucan"));
        // The match is case-sensitive: upper-case "UCAN" falls back to WEIKE just as null does.
        assertEquals(AreaTypeEnum.WEIKE, AreaTypeEnum.getAreaType("UCAN"));
        assertEquals(AreaTypeEnum.WEIKE, AreaTypeEnum.getAreaType(null));
    }

    @Test
    public void imageEnumsCoverEveryCode() {
        // Each constant's own value must map back to that constant, so two constants sharing a
        // value would fail here.
        for (ImageEnums e : ImageEnums.values()) {
            assertEquals(e, ImageEnums.valueOf(e.getValue()));
        }
        assertEquals(ImageEnums.TEMP, ImageEnums.valueOf(99));
    }

    @Test
    public void unknownMessageAndPublicTypes() {
        assertEquals(NewMsgTypeEnum.GROUP, NewMsgTypeEnum.get(2));
        // An unknown code gives null from get but an empty string from getNameValue.
        assertNull(NewMsgTypeEnum.get(7));
        assertEquals("", NewMsgTypeEnum.getNameValue(7));
        assertEquals(PublicTypeEnum.UNIT, PublicTypeEnum.get(1));
        assertNull(PublicTypeEnum.get(2));
        assertEquals("", PublicTypeEnum.getNameValue(2));
    }
}
