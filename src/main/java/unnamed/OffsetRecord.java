/*
 * Reads one fixed-layout entry from a table at header.tableOffset, using the header's byte order,
 * into the inherited type, offset, address and size fields.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OffsetRecord extends RecordFormat.Record {

    public OffsetRecord(RecordReader mChannel, RecordFormat.Header header, long sectorIndex) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // The entry starts at tableOffset + sectorIndex × entrySize. For example 64 + 2 × 48 =
        // 160, so size is read at 200.
        final long firstRecords = header.tableOffset + (sectorIndex * header.entrySize);

        type = mChannel.readInt(buffer, firstRecords);
        offset = mChannel.readLong(buffer, 8 + firstRecords);
        address = mChannel.readLong(buffer, 16 + firstRecords);
        size = mChannel.readLong(buffer, 8 * 5 + firstRecords);
    }
}
