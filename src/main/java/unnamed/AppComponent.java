/*
 * Exposes the application, dispatcher, config and an untyped registry map.
 */
package unnamed;

import android.app.Application;

import java.util.Map;

public interface AppComponent {

    Application getApplication();

    Dispatcher getDispatcher();

    Config getConfig();

    Map getRegistry();
}
