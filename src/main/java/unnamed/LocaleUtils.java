/*
 * Gives the layout direction of a locale by passing through the nested helper to
 * TextUtils.getLayoutDirectionFromLocale, and offers a shared locale with empty language and
 * country.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Locale;

public abstract class LocaleUtils {

  /** An empty Locale object. */
  public static final Locale EMPTY_LOCALE = new Locale("", "");

  public static int getLayoutDirection(Locale locale) {
    return LayoutDirectionHelper.getLayoutDirection(locale);
  }

  /**
   * A helper class to {@link #getLayoutDirection}.
   */
  public abstract static class LayoutDirectionHelper {

    public static int getLayoutDirection(Locale locale) {
      return TextUtils.getLayoutDirectionFromLocale(locale);
    }
  }
}
