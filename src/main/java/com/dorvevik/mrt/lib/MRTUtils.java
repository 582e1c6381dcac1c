/*
 * Static text helpers for distance formatting and for the bilingual naming rule shared by stops,
 * lines and cities.
 */
package com.dorvevik.mrt.lib;

import android.text.TextUtils;

import java.text.NumberFormat;

public class MRTUtils {
    
    public static String formatDistance(double distance){
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        String distanceStr;

        // Values of 1000 or more are shown in kilometres with at most two decimals in the
        // default-locale format, so 1234.5 gives "1.23km" and 999 gives "999m".
        if (distance >= 1000){
                distanceStr = nf.format(distance/1000) + "km";
        } else {
                distanceStr= nf.format(distance) + "m";
        }
        
        return distanceStr;
    }

    public static boolean isEnglish(String displayMode){
        return displayMode.equals("english");
    }

    /**
     * The rule of MRTStop.getDisplayName(String), for the names of lines and cities
     */
    public static String getDisplayName(String displayMode, String firstName, String secondName){
        // An empty or null second name returns the first name whatever the mode.
        if (TextUtils.isEmpty(secondName)) {
            return firstName;
        }
        return isEnglish(displayMode) ? secondName + "(" + firstName + ")"
                : firstName + "(" + secondName + ")";
    }

}
