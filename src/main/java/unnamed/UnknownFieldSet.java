/*
 * Stores message fields as parallel arrays of packed tags and their values, kept in the order they
 * were added. storeField appends to a mutable set, growing both arrays through ensureCapacity;
 * getSerializedSize sums each field's encoded size by wire type and caches the total; writeTo
 * emits the same fields through ProtoOutput. Groups (wire type 3) hold a nested UnknownFieldSet,
 * so sizing, writing, equals and hashCode recurse through them. EMPTY is a shared instance that
 * rejects additions.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public final class UnknownFieldSet {
    /**
     * Built with mutable false, so storeField on it throws UnsupportedOperationException.
     */
    public static final UnknownFieldSet EMPTY;
    /**
     * Number of used slots; the arrays may be longer, and every loop stops at count.
     */
    public int count;
    public boolean mutable;
    /**
     * -1 marks the size as not yet computed.
     */
    public int memoizedSize = -1;
    /**
     * tags[i] pairs with values[i]; the value is a Long for wire types 0 and 1, an ArrayByteString
     * for 2, an UnknownFieldSet for 3 and an Integer for 5.
     */
    public int[] tags;
    public Object[] values;

    static {
        EMPTY = new UnknownFieldSet(0, new int[0], new Object[0], false);
    }

    public UnknownFieldSet(int count, int[] tags, Object[] values, boolean mutable) {
        this.count = count;
        this.tags = tags;
        this.values = values;
        this.mutable = mutable;
    }

    public void ensureCapacity(int minCapacity) {
        if (minCapacity > this.tags.length) {
            // Grow to one and a half times the count, at least 8.
            int current = this.count;
            int grown = current / 2 + current;
            // Example: with count 10 and 10 slots, asking for 11 grows to 15; with count 2, asking
            // for 3 gives 3, then the floor raises it to 8.
            if (grown >= minCapacity) {
                minCapacity = grown;
            }
            if (minCapacity < 8) {
                minCapacity = 8;
            }

            this.tags = Arrays.copyOf(this.tags, minCapacity);
            this.values = Arrays.copyOf(this.values, minCapacity);
        }

    }

    public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;

            for (int index = 0; index < this.count; ++index) {
                // Tag layout: field number in the high bits, wire type in the low three bits.
                int tag = this.tags[index];
                // Example: tag 42 is 5 << 3 | 2, so field 5 with wire type 2, sized by bytesSize.
                int fieldNumber = tag >>> 3;
                int wireType = tag & 7;
                int fieldSize;
                if (wireType != 0) {
                    if (wireType != 1) {
                        if (wireType != 2) {
                            if (wireType != 3) {
                                if (wireType != 5) {
                                    // Wire types 4, 6 and 7 reach this throw.
                                    throw new IllegalStateException(ProtoErrors.invalidWireType());
                                }

                                ((Integer) this.values[index]).intValue();
                                fieldSize = ProtoOutput.tagSize(fieldNumber) + 4;
                            } else {
                                // A group costs its start and end tags plus the nested set's own
                                // size, which that set memoizes too.
                                fieldSize = ProtoOutput.tagSize(fieldNumber) * 2 + ((UnknownFieldSet) this.values[index]).getSerializedSize();
                            }
                        } else {
                            fieldSize = ProtoOutput.bytesSize(fieldNumber, (ArrayByteString) this.values[index]);
                        }
                    } else {
                        ((Long) this.values[index]).longValue();
                        fieldSize = ProtoOutput.tagSize(fieldNumber) + 8;
                    }
                } else {
                    long value = ((Long) this.values[index]).longValue();
                    fieldSize = ProtoOutput.tagSize(fieldNumber) + ProtoOutput.varint64Size(value);
                }

                size += fieldSize;
            }

            this.memoizedSize = size;
            return size;
        }
    }

    /**
     * Appends one packed tag and value after the last used slot; an immutable set throws instead.
     */
    public void storeField(int tag, Object value) {
        if (this.mutable) {
            this.ensureCapacity(this.count + 1);
            int[] tagArray = this.tags;
            int position = this.count;
            tagArray[position] = tag;
            this.values[position] = value;
            this.count = position + 1;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void writeTo(AppConfig writer) throws IOException {
        if (this.count != 0) {
            ProtoOutput output = (ProtoOutput) writer.output;

            // Fields are written in stored order, so the output follows the order they were added.
            for (int index = 0; index < this.count; ++index) {
                int tag = this.tags[index];
                Object value = this.values[index];
                int fieldNumber = tag >>> 3;
                int wireType = tag & 7;
                if (wireType != 0) {
                    if (wireType != 1) {
                        if (wireType != 2) {
                            if (wireType != 3) {
                                if (wireType != 5) {
                                    throw new RuntimeException(ProtoErrors.invalidWireType());
                                }

                                output.writeFixed32(fieldNumber, ((Integer) value).intValue());
                            } else {
                                // A group is framed by a start tag with wire type 3 and an end tag
                                // with wire type 4, its nested fields written between them through
                                // the same writer.
                                output.writeTag(fieldNumber, 3);
                                ((UnknownFieldSet) value).writeTo(writer);
                                output.writeTag(fieldNumber, 4);
                            }
                        } else {
                            output.writeBytes(fieldNumber, (ArrayByteString) value);
                        }
                    } else {
                        output.writeFixed64(fieldNumber, ((Long) value).longValue());
                    }
                } else {
                    output.writeUInt64(fieldNumber, ((Long) value).longValue());
                }
            }

        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (!(other instanceof UnknownFieldSet)) {
            return false;
        } else {
            UnknownFieldSet that = (UnknownFieldSet) other;
            int fieldCount = this.count;
            // Equality needs the same count, then the same tags and equal values slot by slot, so
            // identical fields in a different order are unequal; spare capacity past count is
            // ignored.
            if (fieldCount == that.count) {
                int[] ownTags = this.tags;
                int[] otherTags = that.tags;

                for (int index = 0; index < fieldCount; ++index) {
                    if (ownTags[index] != otherTags[index]) {
                        return false;
                    }
                }

                Object[] ownValues = this.values;
                Object[] otherValues = that.values;
                fieldCount = this.count;

                for (int index = 0; index < fieldCount; ++index) {
                    // Nested groups compare through this same method, recursively.
                    if (!ownValues[index].equals(otherValues[index])) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        int fieldCount = this.count;
        // Mixes count, then tags, then values in the same order equals checks, so equal sets hash
        // alike; an empty set gives (527 * 31 + 17) * 31 + 17 = 506991.
        int result = (527 + fieldCount) * 31;
        int[] tagArray = this.tags;
        int valuesHash = 17;
        int valueIndex = 0;
        int tagsHash = 17;

        for (int index = 0; index < fieldCount; ++index) {
            tagsHash = tagsHash * 31 + tagArray[index];
        }

        int combined = (result + tagsHash) * 31;
        Object[] valueArray = this.values;
        int valueCount = this.count;

        for (; valueIndex < valueCount; ++valueIndex) {
            valuesHash = valuesHash * 31 + valueArray[valueIndex].hashCode();
        }

        return combined + valuesHash;
    }
}
