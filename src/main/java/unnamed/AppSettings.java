/*
 * Loads key/value pairs from the app_settings XML resource into a map once, on the first
 * getInstance, and answers typed lookups from that map. The parser tracks the name of the open
 * tag. Text inside a key element becomes the current key, and text inside a value element is
 * stored under it, so each value must come after its key. A read error is logged and keeps
 * whatever entries were read before it.
 */
package unnamed;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.tordador.cuadernoprofesor.Application;
import com.tordador.cuadernoprofesor.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings (res/xml/app_settings.xml): key/value entries such as the free plan's limits.
 * A key that is not there reads as 0 or false.
 */
public class AppSettings {
    /**
     * It is created on the first call under the class lock, so parallel first calls still share
     * one map.
     */
    private static AppSettings instance;
    private final Map<String, String> values = new HashMap<>();

    private AppSettings(Context context) {
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.app_settings)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    values.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    // The tag is cleared at each end tag, so whitespace text between elements is
                    // not taken as a key or a value.
                    tag = null;
                }
            }
        } catch (Exception e) {
            Logger.error("AppSettings", "app_settings.xml can't be read", e);
        }
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(Application.getAppContext());
        }
        return instance;
    }

    public long getLong(String key) {
        try {
            // A missing key gives null, which parseLong rejects with NumberFormatException, so it
            // reads as 0 like any text that is not a number.
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.get(key));
    }
}
