/*
 * Maps the device's screen size bucket from the current configuration to a lowercase name taken
 * from the enum. Any bucket not listed, such as undefined, gives "undefined".
 */
package com.zallemex.android.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenSizeHelper {

    public static String getSizeName(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other layout flags
        // packed into the same field.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return ScreenTypeEnum.SMALL.toString();
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return ScreenTypeEnum.NORMAL.toString();
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return ScreenTypeEnum.LARGE.toString();
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return ScreenTypeEnum.XLARGE.toString();
            default:
                return "undefined";
        }
    }

    public enum ScreenTypeEnum {
        SMALL("small"),
        NORMAL("normal"),
        LARGE("large"),
        XLARGE("xlarge");

        private final String mName;

        ScreenTypeEnum(String name) {
            this.mName = name;
        }

        /**
         * Case-sensitive match against the stored lowercase name, so "small" matches SMALL but
         * "SMALL" does not; null gives false.
         */
        public boolean equalsName(String otherName) {
            return otherName != null && this.mName.equals(otherName);
        }

        @Override
        public String toString() {
            return this.mName;
        }
    }

}
