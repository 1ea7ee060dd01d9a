/*
 * Views length bytes of a shared array starting at offset, translating every index by offset;
 * byteAt checks bounds, rawByteAt does not.
 */
package unnamed;

public final class SlicedByteString extends ArrayByteString {
    public final int length;
    public final int offset;

    public SlicedByteString(byte[] array, int offset, int length) {
        super(array);
        ArrayByteString.checkRange(offset, offset + length, array.length);
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final byte byteAt(int index) {
        // Negative when index < 0 or index >= length.
        if (((length - (index + 1)) | index) < 0) {
            if (index < 0) {
                throw new ArrayIndexOutOfBoundsException(Messages.appendInt(index, "Index < 0: "));
            }
            throw new ArrayIndexOutOfBoundsException(Messages.appendInts(index, length, "Index > length: ", ", "));
        }
        return bytes[offset + index];
    }

    @Override
    public final void copyPrefixTo(int count, byte[] target) {
        // Copies count bytes starting at offset into target from index 0.
        System.arraycopy(bytes, this.offset, target, 0, count);
    }

    @Override
    public final int dataOffset() {
        return offset;
    }

    @Override
    public final byte rawByteAt(int i) {
        return bytes[offset + i];
    }

    @Override
    public final int size() {
        return length;
    }
}
