/*
 * Keeps bytes in an array with spare room, where only the first _count entries are live; every add
 * goes through insertRange, which grows the array and shifts the tail.
 */
package fm;

import java.util.Arrays;

// A growable list of bytes.
public class ByteCollection
{
    private byte[] _bytes;
    private int _count;

    public ByteCollection()
    {
        _bytes = new byte[64];
    }

    public ByteCollection(byte[] bytes)
    {
        _bytes = bytes.clone();
        _count = bytes.length;
    }

    public int getCount()
    {
        return _count;
    }

    public void add(byte b)
    {
        insertRange(_count, new byte[] { b });
    }

    public void addRange(byte[] bytes)
    {
        insertRange(_count, bytes);
    }

    public void addRange(ByteCollection bytes)
    {
        insertRange(_count, bytes.toArray());
    }

    public void insertRange(int index, byte[] bytes)
    {
        if (_count + bytes.length > _bytes.length)
        {
            // Capacity at least doubles: with 64 slots holding 60, adding 10 grows to max(128, 70)
            // = 128; a collection copied from an empty array grows from 0 to 1.
            _bytes = Arrays.copyOf(_bytes, Math.max(2 * _bytes.length, _count + bytes.length));
        }
        // The tail moves right first so the inserted bytes do not overwrite it.
        System.arraycopy(_bytes, index, _bytes, index + bytes.length, _count - index);
        System.arraycopy(bytes, 0, _bytes, index, bytes.length);
        _count += bytes.length;
    }

    public void removeRange(int index, int count)
    {
        // Shifts the tail left over the removed range; stale bytes past _count stay but are never
        // read.
        System.arraycopy(_bytes, index + count, _bytes, index, _count - index - count);
        _count -= count;
    }

    public byte[] toArray()
    {
        return Arrays.copyOf(_bytes, _count);
    }
}
