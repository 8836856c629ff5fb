package com.nokia.xpress.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class StringUtils
{
    /**
     * Converts the stream to string
     *
     * @param in
     *            input stream
     * @return converted string
     * @throws IOException
     *             I/O exception
     */
    public static String toString(InputStream in) throws IOException
    {
        String text = null;

        if (in != null)
        {
            // Uses the platform default charset. The stream is not closed here; it stays with the
            // caller.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[4096];
            int count;

            while ((count = reader.read(buffer)) != -1)
            {
                out.append(buffer, 0, count);
            }

            text = out.toString();
        }

        return text;
    }

    /**
     * Finds the last space character before the given index
     *
     * @param text
     * @param lastCharIndex
     * @return The index of that space, lastCharIndex if there is none, or -1 if lastCharIndex is at or past the end of the text
     */
    public static int getLineBreak(String text, int lastCharIndex)
    {
        // Example: "hello world foo" with lastCharIndex 8 returns 5. If a space sits at
        // lastCharIndex or lastCharIndex + 1, lastCharIndex itself is returned.
        int lineBreak = lastCharIndex;

        if (lineBreak < (text.length() - 1))
        {
            int spaceIndex = text.lastIndexOf(' ', lastCharIndex + 1);

            if ((spaceIndex >= 0) && (spaceIndex < lastCharIndex))
            {
                lineBreak = spaceIndex;
            }
        }
        else
        {
            lineBreak = -1;
        }

        return lineBreak;
    }

    /**
     * Decodes a URL to a readable UTF8 string
     *
     * @param in
     *            input string URL
     * @return converted UTF8 string URL
     */
    public static String decodeURL(String in)
    {
        // Returns "" for null or malformed input: a non-ASCII char, or a '%' not followed by two
        // hex digits. '+' is kept as is. "caf%C3%A9" gives "café".
        if (in != null)
        {
            try
            {
                byte[] ascii = new byte[in.length()];
                int from = 0, to = 0, n = ascii.length;

                while (from < n)
                {
                    int ch = in.charAt(from);

                    if ((ch & 0x7f) != ch)
                    {
                        throw new UnsupportedEncodingException("non ascii");
                    }

                    if (ch == '%')
                    {
                        // "ab%4" is rejected, since the '%' lacks two following characters.
                        if (from + 2 >= n)
                        {
                            throw new UnsupportedEncodingException("broken %");
                        }

                        int upper = Character.digit(in.charAt(++from), 16);
                        int lower = Character.digit(in.charAt(++from), 16);

                        if ((upper == -1) || (lower == -1))
                        {
                            throw new UnsupportedEncodingException("broken %");
                        }

                        ascii[to++] = (byte) ((upper << 4) | lower);
                    }
                    else
                    {
                        ascii[to++] = (byte) ch;
                    }

                    from += 1;
                }

                // Each %XX shrinks to one byte, so only the first 'to' bytes hold data.
                byte[] ascii2 = new byte[to];
                System.arraycopy(ascii, 0, ascii2, 0, to);

                return new String(ascii2, "UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {

            }
        }

        return "";
    }

    /**
     * Replaces the excluded chars with hex values
     *
     * @param url
     * @return the url with all excluded chars escaped
     */
    public static String escapeExcludedChars(String url)
    {
        // Escapes only '[' and ']', as lowercase "%5b" and "%5d", so "a[1]" becomes "a%5b1%5d".
        // The same string is returned when neither occurs.
        char[] excludedChar = {'[',']'};
        int prevIndex = 0;
        int urlSize = url.length();
        boolean found = false;
        StringBuilder retUrl = new StringBuilder();
        String stringToRet = url;
        boolean isStringChanged = false;

        for (int index = 0;index < urlSize; index++)
        {
            char currChar = url.charAt(index);
            int i = 0;
            for (;i < excludedChar.length; i++)
            {
                if (currChar == excludedChar[i])
                {
                    found = true;
                    isStringChanged = true;
                    break;
                }
            }
            if (found)
            {
                retUrl.append(url.substring(prevIndex,index))
                .append("%")
                .append(Integer.toHexString(excludedChar[i]));
                prevIndex = index + 1;
                found = false;
            }
        }
        if (isStringChanged)
        {
            if (prevIndex < urlSize)
            {
                retUrl.append(url.substring(prevIndex));
            }
            stringToRet = retUrl.toString();
        }
        return stringToRet;
    }

    /**
     * Gets the md5 hash from the given string
     *
     * @param in
     *            the string to hash
     * @return the md5 hash
     */
    public static String getMd5Hash(String in)
    {
        String md5 = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Uses the default charset. A null input or a missing digest is caught, and null is
            // returned.
            byte[] array = md.digest(in.getBytes());
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < array.length; ++i)
            {
                // OR-ing 0x100 forces three hex digits so substring(1,3) keeps a leading zero:
                // 0x0A gives "10a", then "0a". The result is 32 lowercase characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }

            md5 = sb.toString();
        }
        catch (Exception ex)
        {

        }

        return md5;
    }

    /**
     * Compare two versions (-1 = first is smaller, 0 = equal, 1 = first is bigger)
     *
     * @param version1
     * @param version2
     */
    public static int versionCompare(String version1, String version2)
    {
        // Parts are compared numerically only at the first textually different position, so "1.10"
        // > "1.9". "1.01.5" vs "1.1.2" returns 0, because "01" and "1" differ as text but are
        // equal as numbers. A non-numeric part at that position throws NumberFormatException.
        String [] vals1 = version1.split("\\.");
        String [] vals2 = version2.split("\\.");
        int i = 0;

        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
        {
          i++;
        }

        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length)
        {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }

        // the strings are equal or one string is a substring of the other
        // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
        return vals1.length > vals2.length ? 1 : vals1.length < vals2.length ? -1 : 0;
    }
}
