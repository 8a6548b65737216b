/*
 * Scales dp by screen density over the 160 dpi baseline: 10 dp at 480 dpi gives 30 px.
 */
package library.turboclient.utils;

import android.content.Context;

public final class PixelDipConverter {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }
}
