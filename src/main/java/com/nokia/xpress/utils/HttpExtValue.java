/*
 * Converts strings to and from HTTP extended parameter values of the form
 * charset'language'percent-encoded-text. Two sets built once at class load drive it: encodeES
 * leaves only letters, digits and '.' unescaped, while decode passes through the wider set of
 * bytes in the second string and turns any other unescaped byte into '?'. encodeES either writes a
 * UTF-8'' prefix with percent escapes or, when needAscii is set, keeps Latin-1 characters and
 * writes bare hex for the rest, a form decode does not read back.
 */
package com.nokia.xpress.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

public class HttpExtValue {
    private static HashSet<Character>  hashSafeEncCharSetES;
    private static HashSet<Byte>       hashSafeDecCharSet;

    static {

        hashSafeEncCharSetES   = null;
        hashSafeDecCharSet     = null;

        hashSafeEncCharSetES   = new HashSet<Character>();
        hashSafeDecCharSet     = new HashSet<Byte>();

        String    strSafe  = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.";
        int       nIndex   = 0;

        byte[]    bySafe   = null;

        try {
            for ( nIndex = 0; nIndex < strSafe.length(); ++nIndex ) {
                hashSafeEncCharSetES.add(strSafe.charAt(nIndex));
            }

            bySafe = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#$&+-.^_`|~".getBytes("ISO-8859-1");

            for ( nIndex = 0 ; nIndex < bySafe.length; ++nIndex ) {
                hashSafeDecCharSet.add(Byte.valueOf(bySafe[nIndex]));
            }
        } catch (UnsupportedEncodingException uee) {

            Log.exception(uee);
        }
    }

    // Make constructor private to prevent instantiation.

    private HttpExtValue() {

        // do nothing.
    }

    public static String decode( String strInput ) {

        String strExtValues[] = null;
        String strOutput      = null;

        if ( strInput != null && !strInput.isEmpty() ) {
            // split drops trailing empty parts, so an empty value such as UTF-8'' gives one part,
            // and an apostrophe inside the value gives more than three; both cases return null.
            strExtValues = strInput.split("'");

            if ( strExtValues.length == 3 ) {
                ByteArrayOutputStream byaOutput = new ByteArrayOutputStream(strInput.length());
                int                   nIndex    = 0;
                int                   nLength   = 0;
                byte[]                byValues  = null;

                nLength  = strExtValues[2].length();

                try {
                    byValues = strExtValues[2].getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException e1) {
                    Log.exception(e1);
                    return null;
                }

                for ( nIndex = 0; nIndex < nLength; ++nIndex ) {
                    // A '%' needs two more characters to form an escape; for %C3 the high digit C
                    // becomes 0xC0 and adding 3 gives 0xC3. A '%' too close to the end stops
                    // decoding and keeps what was written so far.
                    if ( byValues[nIndex] == '%' &&
                            nIndex + 2 < nLength) {
                        byte    byTemp = 0;

                        byTemp  = (byte)(asciiHexToByte(byValues[nIndex+1]) << 0x04);
                        byTemp += asciiHexToByte(byValues[nIndex+2]);
                        byaOutput.write(byTemp);
                        nIndex += 2;
                    } else if ( byValues[nIndex] == '%' ) {
                        break;
                    } else if ( hashSafeDecCharSet.contains(Byte.valueOf(byValues[nIndex])) ) {

                        byaOutput.write(byValues[nIndex]);
                    } else {

                        byaOutput.write('?');
                    }
                }

                try {
                    // The first part names the charset for the collected bytes; the language part
                    // is never used, and an unknown charset name yields null.
                    strOutput = new String(byaOutput.toByteArray(), strExtValues[0]);
                } catch (UnsupportedEncodingException e) {

                    // Ignore, return null in this case.
                }
            }
        }

        return strOutput;
    }

    /**
     * A null input throws at the first line, unlike decode, which returns null.
     */
    public static String encodeES( String strInput, boolean needAscii ) {
        StringBuilder    strbOutput = new StringBuilder(strInput.length() * 6 + 7);
        int              nIndex     = 0;
        String           strTemp    = null;
        int              nLength    = 0;
        char             cChar      = '\0';

        if( !needAscii ) {
            strbOutput.append("UTF-8''");
        }
        nLength  = strInput.length();
        for ( nIndex = 0; nIndex < nLength; ++nIndex ) {
            cChar = strInput.charAt(nIndex);
            if ( hashSafeEncCharSetES.contains(cChar) ) {
                strbOutput.append(cChar);
            } else {
                try {
                    // Taking the whole code point keeps a surrogate pair together: for a character
                    // outside the basic plane strTemp has length 2, so the index skips the low
                    // surrogate.
                    strTemp = new String(Character.toChars(strInput.codePointAt(nIndex)));
                    nIndex += strTemp.length()-1;
                    if( needAscii ) {
                        String latin1 = new String(strTemp.getBytes("ISO-8859-1"),"ISO-8859-1");
                        // Converting to Latin-1 replaces an unmappable character with '?', which
                        // is how this test detects it; a literal '?' also lands here and is
                        // written as 3F.
                        if (latin1 .equals("?")) {
                            strbOutput.append(hexEncode(strTemp.getBytes("UTF-8")));
                        } else strbOutput .append(latin1);
                    }else {
                        strbOutput.append(percentEncode(strTemp.getBytes("UTF-8")));
                    }
                } catch ( UnsupportedEncodingException e ) {
                    e.printStackTrace();
                }
            }
        }

        return strbOutput.toString();
    }

    /**
     * Maps one ASCII hex digit of either case to 0 to 15; a byte below '0' or above 'f' gives 0.
     */
    private static byte asciiHexToByte( byte byHex ) {

        byte byByte = 0;

        if ( byHex < '0' ) {
            byByte = 0;
        } else if ( byHex <= '9' ) {
            byByte = (byte)(byHex - '0');
        } else if ( byHex <= 'F' ) {               
            byByte = (byte)(byHex - 'A' + 10);
        } else if ( byHex <= 'f' ) {               
            byByte = (byte)(byHex - 'a' + 10);
        }

        return byByte;

    }

    private static String percentEncode(byte[] byBytes) {
        String strEncoded = null;
        if(null != byBytes) {
            StringBuilder    strbEncoded = new StringBuilder((byBytes.length)*3);
            for (byte byValue : byBytes) {
                // %02X prints a negative byte as its unsigned value, so é, whose UTF-8 bytes are
                // C3 A9, becomes %C3%A9; hexEncode below gives C3A9 for the same bytes.
                strbEncoded.append(String.format("%%%02X", byValue));
            }
            strEncoded = strbEncoded.toString();
        }
        return strEncoded;        
    }

    private static String hexEncode(byte[] byBytes) {
        String strEncoded = null;
        if(null != byBytes) {
            StringBuilder    strbEncoded = new StringBuilder();
            for (byte byValue : byBytes) {
                strbEncoded.append(String.format("%02X", byValue));
            }
            strEncoded = strbEncoded.toString();
        }
        return strEncoded;        
    }
}
