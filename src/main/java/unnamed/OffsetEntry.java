/*
 * Reads a dynamic entry's tag and value as two 4-byte words from an 8-byte slot, in the header's
 * byte order.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OffsetEntry extends DynamicEntry {

    public OffsetEntry(ElfReader fc, ElfHeader h, long offset, int offsetIndex) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(h.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Slot i starts at offset + i * 8; for example, offset 256 and index 3 read the tag at 280
        // and the value at 284.
        tag = fc.readWord(bb, offset + offsetIndex * 8);
        value = fc.readWord(bb, offset + offsetIndex * 8 + 4L);
    }

}
