/*
 * Pairs a supplemental-data type code with a byte payload; private setters fix both at
 * construction, but getData returns the stored array itself.
 */
package fm.icelink;

class TLSSupplementalDataEntry
{
    private int _dataType;
    public int getDataType()
    {
        return _dataType;
    }
    private void setDataType(int value)
    {
        _dataType = value;
    }

    private byte[] _data;
    public byte[] getData()
    {
        return _data;
    }
    private void setData(byte[] value)
    {
        _data = value;
    }

    public TLSSupplementalDataEntry(int dataType, byte[] data)
    {
        setDataType(dataType);
        setData(data);
    }
}
