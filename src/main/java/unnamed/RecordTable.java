/*
 * Parses one binary resource into per-record arrays indexed by record position. The resource holds
 * a record section, a string section and a blob section, read in that order by a single running
 * offset. Groups are resolved to record indices while records are parsed. Parent ids are resolved
 * only after every record id is known. The accessors afterwards read the parsed arrays directly.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class RecordTable {
    int[] ids;
    byte[] flags;
    int[] parents;
    byte[] childCounts;
    /**
     * Per record: how many of its childCount entries have an item id. The remaining entries go
     * into extras.
     */
    byte[] headerCounts;
    private byte[][] levels;
    byte[][] levelFlags;
    private int[][] itemIds;
    private int[][] values;
    private int[][] extras;
    private String[] names;
    byte[][] blobs;
    private int[][][] groups;
    int[][] groupIndices;
    int[] groupCounts;
    /**
     * Number of records, read from the 4-byte count after the header byte.
     */
    private int entryCount;

    public RecordTable(byte[] data) {
        // Read header
        byte[] header = new byte[1];
        // The first 8 bytes are skipped, and one header byte is read and not used.
        System.arraycopy(data, 8, header, 0, header.length);
        int pos = 8 + header.length;

        byte[] countBytes = new byte[4];
        System.arraycopy(data, pos, countBytes, 0, countBytes.length);
        pos += countBytes.length;

        entryCount = MainCanvas.bytesToInt(countBytes);

        // Initialize arrays
        ids = new int[entryCount];
        flags = new byte[entryCount];
        int[] rawParents = new int[entryCount];
        parents = new int[entryCount];
        childCounts = new byte[entryCount];
        headerCounts = new byte[entryCount];
        levels = new byte[entryCount][];
        levelFlags = new byte[entryCount][];
        values = new int[entryCount][];
        extras = new int[entryCount][];
        groups = new int[entryCount][][];
        groupIndices = new int[entryCount][];
        groupCounts = new int[entryCount];
        itemIds = new int[entryCount][];

        // Parse each record
        for (int i = 0; i < entryCount; ++i) {
            // Record layout: id (4), flags (1), parent id (4), childCount (1), headerCount (1),
            // one level byte per child, one 4-byte value per child, headerCount item ids, then the
            // extras.
            byte[] idBytes = new byte[4];
            System.arraycopy(data, pos, idBytes, 0, idBytes.length);
            pos += idBytes.length;
            ids[i] = MainCanvas.bytesToInt(idBytes);

            byte[] tempByte = new byte[1];
            System.arraycopy(data, pos, tempByte, 0, tempByte.length);
            pos += tempByte.length;
            flags[i] = tempByte[0];

            byte[] parentBytes = new byte[4];
            System.arraycopy(data, pos, parentBytes, 0, parentBytes.length);
            pos += parentBytes.length;
            rawParents[i] = MainCanvas.bytesToInt(parentBytes);

            tempByte = new byte[1];
            System.arraycopy(data, pos, tempByte, 0, tempByte.length);
            pos += tempByte.length;
            childCounts[i] = tempByte[0];

            // The counts are signed bytes, so the arrays are sized correctly only for counts of 0
            // to 127.
            levels[i] = new byte[childCounts[i]];
            levelFlags[i] = new byte[childCounts[i]];
            values[i] = new int[childCounts[i]];

            tempByte = new byte[1];
            System.arraycopy(data, pos, tempByte, 0, tempByte.length);
            pos += tempByte.length;
            headerCounts[i] = tempByte[0];

            // The extras count is childCount minus headerCount, so headerCount must not exceed
            // childCount.
            extras[i] = new int[childCounts[i] - headerCounts[i]];
            itemIds[i] = new int[headerCounts[i]];

            for (int j = 0; j < childCounts[i]; ++j) {
                tempByte = new byte[1];
                System.arraycopy(data, pos, tempByte, 0, tempByte.length);
                pos += tempByte.length;
                levels[i][j] = (byte)(tempByte[0] & 0x7F);
                // Keeps the high bit as-is, so a set flag is stored as the byte 0x80 (-128) and an
                // unset flag as 0.
                levelFlags[i][j] = (byte)(tempByte[0] & 0x80);
            }

            for (int j = 0; j < childCounts[i]; ++j) {
                byte[] valBytes = new byte[4];
                System.arraycopy(data, pos, valBytes, 0, valBytes.length);
                pos += valBytes.length;
                values[i][j] = MainCanvas.bytesToInt(valBytes);
            }

            for (int j = 0; j < headerCounts[i]; ++j) {
                byte[] tempBytes = new byte[4];
                System.arraycopy(data, pos, tempBytes, 0, tempBytes.length);
                pos += tempBytes.length;
                itemIds[i][j] = MainCanvas.bytesToInt(tempBytes);
            }

            for (int j = 0; j < extras[i].length; ++j) {
                byte[] tmp = new byte[4];
                System.arraycopy(data, pos, tmp, 0, tmp.length);
                pos += tmp.length;
                extras[i][j] = MainCanvas.bytesToInt(tmp);
            }

            tempByte = new byte[1];
            System.arraycopy(data, pos, tempByte, 0, tempByte.length);
            pos += tempByte.length;
            groupCounts[i] = tempByte[0];

            // Each group is a 4-byte record id followed by one 4-byte int per child of the
            // referenced record. The group's length therefore depends on another record's
            // childCount.
            if (groupCounts[i] != 0) {
                groups[i] = new int[groupCounts[i]][];
                groupIndices[i] = new int[groupCounts[i]];

                for (int j = 0; j < groupCounts[i]; ++j) {
                    byte[] tmp = new byte[4];
                    System.arraycopy(data, pos, tmp, 0, tmp.length);
                    pos += tmp.length;
                    int id = MainCanvas.bytesToInt(tmp);

                    // Only ids of records parsed so far are filled in, so a group must refer to
                    // this record or an earlier one. An id that is not found leaves the index at
                    // 0.
                    for (int k = 0; k < entryCount; ++k) {
                        if (id == ids[k]) {
                            groupIndices[i][j] = k;
                            break;
                        }
                    }

                    groups[i][j] = new int[childCounts[groupIndices[i][j]]];

                    for (int k = 0; k < childCounts[groupIndices[i][j]]; ++k) {
                        byte[] group = new byte[4];
                        System.arraycopy(data, pos, group, 0, group.length);
                        pos += group.length;
                        groups[i][j][k] = MainCanvas.bytesToInt(group);
                    }
                }
            }
        }

        // String section: a 4-byte total size, 4 more bytes that are skipped, a 4-byte count, then
        // count offsets relative to head, followed by the string bytes.
        byte[] stringSizeBytes = new byte[4];
        System.arraycopy(data, pos, stringSizeBytes, 0, stringSizeBytes.length);
        pos += stringSizeBytes.length;
        int stringSize = MainCanvas.bytesToInt(stringSizeBytes);

        int head = pos;
        pos += 4;
        byte[] tempByte = new byte[4];
        System.arraycopy(data, pos, tempByte, 0, tempByte.length);
        pos += tempByte.length;
        int stringCount = MainCanvas.bytesToInt(tempByte);

        if (stringCount != 0) {
            int[] offsets = new int[stringCount];
            names = new String[stringCount];

            for (int i = 0; i < stringCount; ++i) {
                byte[] offsetBytes = new byte[4];
                System.arraycopy(data, pos, offsetBytes, 0, offsetBytes.length);
                pos += offsetBytes.length;
                offsets[i] = MainCanvas.bytesToInt(offsetBytes);
            }

            // String i runs from offsets[i] to offsets[i+1]. The last string runs up to
            // stringSize, so offsets must be ascending.
            for (int i = 0; i < stringCount - 1; ++i) {
                byte[] stringBytes = new byte[offsets[i + 1] - offsets[i]];
                System.arraycopy(data, head + offsets[i], stringBytes, 0, stringBytes.length);

                try {
                    names[i] = new String(stringBytes, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
            }

            tempByte = new byte[stringSize - offsets[stringCount - 1]];
            System.arraycopy(data, head + offsets[stringCount - 1], tempByte, 0, tempByte.length);

            try {
                names[stringCount - 1] = new String(tempByte, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        // Jumps past the string data using the declared size, whatever the offsets covered. A zero
        // count leaves names null.
        pos = head + stringSize;
        byte[] blobSizeBytes = new byte[4];
        System.arraycopy(data, pos, blobSizeBytes, 0, blobSizeBytes.length);
        pos += blobSizeBytes.length;
        int blobSize = MainCanvas.bytesToInt(blobSizeBytes);

        // The blob section uses the same layout as the string section but keeps raw bytes. With a
        // count of 0 or less, blobs stays null.
        head = pos;
        pos += 4;
        tempByte = new byte[4];
        System.arraycopy(data, pos, tempByte, 0, tempByte.length);
        pos += tempByte.length;
        int blobCount = MainCanvas.bytesToInt(tempByte);

        if (blobCount > 0) {
            int[] blobOffsets = new int[blobCount];
            blobs = new byte[blobCount][];

            for (int i = 0; i < blobCount; ++i) {
                byte[] offsetBytes = new byte[4];
                System.arraycopy(data, pos, offsetBytes, 0, offsetBytes.length);
                pos += offsetBytes.length;
                blobOffsets[i] = MainCanvas.bytesToInt(offsetBytes);
            }

            for (int i = 0; i < blobCount - 1; ++i) {
                blobs[i] = new byte[blobOffsets[i + 1] - blobOffsets[i]];
                System.arraycopy(data, head + blobOffsets[i], blobs[i], 0, blobs[i].length);
            }

            blobs[blobCount - 1] = new byte[blobSize - blobOffsets[blobCount - 1]];
            System.arraycopy(data, head + blobOffsets[blobCount - 1], blobs[blobCount -
                1], 0, blobs[blobCount - 1].length);
        }

        // Done last because parent ids can refer to records later in the data. -1 means no parent,
        // and an id that is not found leaves index 0.
        for (int i = 0; i < rawParents.length; ++i) {
            if (rawParents[i] != -1) {
                for (int j = 0; j < rawParents.length; ++j) {
                    if (rawParents[i] == ids[j]) {
                        parents[i] = j;
                        break;
                    }
                }
            } else {
                parents[i] = -1;
            }
        }
    }

    /**
     * Tests bit 0 of the record's flags byte.
     */
    public final boolean isVisible(int i) {
        if ((flags[i] & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests bit 3 (value 8) of the record's flags byte.
     */
    public final boolean isLocked(int i) {
        if ((flags[i] & 8) == 8) {
            return true;
        } else {
            return false;
        }
    }

    public final int getExtra(int i, int j) {
        return extras[i][j];
    }

    public final int getValue(int i, int j) {
        return values[i][j];
    }

    public final int getGroupValue(int i, int j, int k) {
        return groups[i][j][k];
    }
}
