package com.dorvevik.mrt.lib;

import java.text.NumberFormat;

public class MRTUtils {
    
    public static String formatDistance(double distance){
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        String distanceStr;

        // The input is in metres. From 1000 up it is shown in km. Both units use at most two
        // decimals and default-locale separators, e.g. 1234.5 gives "1.23km" and 850 gives "850m".
        if (distance >= 1000){
                distanceStr = nf.format(distance/1000) + "km";
        } else {
                distanceStr= nf.format(distance) + "m";
        }
        
        return distanceStr;
    }

}
