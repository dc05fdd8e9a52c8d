/*
 * Implements the platform View.OnUnhandledKeyEventListener interface and takes a
 * ViewCompat.OnUnhandledKeyEventListenerCompat in its constructor; the class is final.
 */
package unnamed;

import androidx.core.view.ViewCompat;

import android.view.KeyEvent;
import android.view.View;

public final class UnhandledKeyListener implements View.OnUnhandledKeyEventListener {
    public UnhandledKeyListener(ViewCompat.OnUnhandledKeyEventListenerCompat dispatcher) {
    }

    @Override
    public final boolean onUnhandledKeyEvent(View view, KeyEvent event) {
      throw null;
    }
}
