/*
 * Integer codes for signature algorithms; zero marks anonymous, which TLSSignatureAndHashAlgorithm
 * rejects.
 */
package fm.icelink;

class TLSSignatureAlgorithm
{
    public static int _anonymous = 0;
    public static int _rsa = 1;
    public static int _dsa = 2;
    public static int _ecdsa = 3;
}
