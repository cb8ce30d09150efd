/*
 * Two static reads, one of the context's configuration and one of its display metrics.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the context's resources.
 */
public final class DisplayUtils {

  private DisplayUtils() {
  }

  /* A large or extra large screen. */
  public static boolean isLargeScreen(final Context context) {
    // The mask keeps only the size bits of screenLayout. The size constants rise from small to
    // extra large, so >= LARGE takes both large and extra large, while an undefined size, 0, is
    // not large.
    final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /* The screen's width in pixels. */
  public static int getScreenWidth(final Context context) {
    // The width is in pixels, not in density-independent units.
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
