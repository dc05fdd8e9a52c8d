/*
 * Stand-in for uCrop (com.yalantis:ucrop), the image cropper, which is not served: only the call
 * the app makes on a crop result, the cropped image's Uri that the cropper puts in its result.
 */
package com.yalantis.ucrop;

import android.content.Intent;
import android.net.Uri;

/**
 * Unlike uCrop, nothing here can start a crop.
 */
public class UCrop {
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }
}
