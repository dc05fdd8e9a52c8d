/*
 * Pairs one map entry with one bus event so that EventBus.dispatch can run on them when this
 * Runnable executes.
 */
package unnamed;

import java.util.Map;

public final class EntryRunnable implements Runnable {
   public final Map.Entry entry;
   public final BusEvent event;

   public final void run() {
      EventBus.dispatch(this.entry, this.event);
   }

   public EntryRunnable(Map.Entry entry, BusEvent event) {
      this.entry = entry;
      this.event = event;
   }
}
