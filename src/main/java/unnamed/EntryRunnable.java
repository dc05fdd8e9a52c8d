package unnamed;

import java.util.Map;

public final class EntryRunnable implements Runnable {
   public final Map.Entry entry;

   public final void run() {
      EventBus.dispatchEntry(this.entry, null);
   }

   /**
    * The event argument is not stored. run dispatches the entry with a null event.
    */
   public EntryRunnable(Map.Entry entry, Event event) {
      this.entry = entry;
   }
}
