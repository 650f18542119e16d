/*
 * Integer codes for supplemental-data types; only the user-mapping code, zero, is defined.
 */
package fm.icelink;

class TLSSupplementalDataType
{
    public static int _user_mapping_data = 0;
}
