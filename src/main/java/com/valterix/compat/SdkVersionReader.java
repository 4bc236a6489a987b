/*
 * Reads the level from the Build.VERSION.SDK string, parsing only its first character when it is
 * longer: "3" gives 3, "15" gives 1.
 */
package com.valterix.compat;

import android.os.Build;

final class SdkVersionReader
{
    
    static int getSdkVersion()
    {
        String sdkVersionString = Build.VERSION.SDK;
        
        if(sdkVersionString.length() == 1)
        {
            return Integer.parseInt(sdkVersionString);
        }
        
        return Integer.parseInt(sdkVersionString.substring(0, 1));  
    }
    
}
