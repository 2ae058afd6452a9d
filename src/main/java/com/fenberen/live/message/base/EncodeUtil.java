/*
 * Reads and writes values in a ByteBuffer with small markers in front of them: a flag byte before
 * an optional timestamp, a one- or two-byte length before a string or byte array, or no marker
 * when the caller knows the length. Every string conversion uses the CHARSET field. An
 * UnsupportedEncodingException is caught and ignored, so the method then writes nothing or returns
 * null.
 */
package com.fenberen.live.message.base;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;

public class EncodeUtil
{
    private EncodeUtil()
    {

    }

    /**
     * Public and not final, so changing it changes the charset for every method here. Bytes
     * written under one value must be read back under the same one.
     */
    public static String CHARSET = "utf8";

    /**
     * 编码时间戳，用8个字节存储
     * 
     * @param buf
     * @param ts
     */
    public static void encodeTimestampByLong(ByteBuffer buf, Timestamp ts)
    {
        if (ts == null)
        {
            // A null timestamp takes one byte, 0. A present one takes nine: flag 1, then the
            // millisecond value from getTime as a long.
            buf.put((byte) 0);
        }
        else
        {
            buf.put((byte) 1);
            buf.putLong(ts.getTime());
        }
    }

    /**
     * 解码时间戳，对应使用8个字节存储的方式
     * 
     * @param buf
     * @return
     */
    public static Timestamp decodeTimestampByLong(ByteBuffer buf)
    {
        Timestamp ts = null;
        byte f = buf.get();
        // Any positive flag means a long follows. A 0 or negative flag yields null and consumes
        // only the flag byte.
        if (f > 0)
        {
            long t = buf.getLong();
            ts = new Timestamp(t);
        }
        return ts;
    }

    /**
     * 编码字符串，使用1个字节表示字符串的字节长度 读取方式：先读取长度字节，再直接读取指定字节长度即可。
     * 
     * @param buf
     * @param string
     */
    public static void encodeByteLen_Str(ByteBuffer buf, String string)
    {
        if (string == null)
        {
            buf.put((byte) 0);
        }
        else
        {
            try
            {
                byte[] bytes = string.getBytes(CHARSET);
                int len = bytes.length;
                // The length must fit a positive signed byte, so a string over 127 bytes is
                // written as length 0 with no bytes, the same as null. Example: "hi" becomes 0x02
                // 'h' 'i', three bytes in all.
                if (len > Byte.MAX_VALUE)
                {
                    buf.put((byte) 0);
                }
                else
                {
                    buf.put((byte) len).put(bytes);
                }
            }
            catch (UnsupportedEncodingException e)
            {

            }
        }
    }

    /**
     * 解码字符串，使用1个字节表示字符串的字节长度 读取方式：先读取长度字节，再直接读取指定字节长度即可。
     * 
     * @param buf
     */
    public static String decodeByteLen_Str(ByteBuffer buf)
    {
        int len = buf.get();
        // A length of 0 returns an empty string, so both null and over-long strings come back as
        // "" rather than null.
        if (len <= 0)
        {
            return "";
        }
        String result = null;
        byte[] dest = new byte[len];
        buf.get(dest);
        try
        {
            result = new String(dest, CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {

        }
        return result;
    }

    /**
     * 编码字符串，使用2个个字节表示字符串的字节长度，短整型，大端法 读取方式：先读取长度字节，再直接读取指定字节长度即可。
     * 
     * @param buf
     * @param string
     */
    public static void encodeShortLen_Str(ByteBuffer buf, String string)
    {
        if (string == null)
        {
            buf.putShort((short) 0);
        }
        else
        {
            try
            {
                byte[] bytes = string.getBytes(CHARSET);
                int len = bytes.length;
                // Same scheme with a two-byte length in the buffer's byte order, big-endian unless
                // changed. Strings over 32767 bytes are written as length 0.
                if (len > Short.MAX_VALUE)
                {
                    buf.putShort((short) 0);
                }
                else
                {
                    buf.putShort((short) len).put(bytes);
                }
            }
            catch (UnsupportedEncodingException e)
            {

            }
        }
    }

    public static void encodeByteLen_Bytes(ByteBuffer buffer, byte[] bytes)
    {
        if (bytes == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) bytes.length);
            buffer.put(bytes);
        }
    }

    public static byte[] decodeByteLen_Bytes(ByteBuffer buffer)
    {
        int len = buffer.get();
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return bytes;
    }

    public static void encodeString(ByteBuffer buffer, String info)
    {
        try
        {
            byte[] bytes = info.getBytes(CHARSET);
            // Writes the bytes with no length marker, so the reader must pass the exact byte count
            // to decodeString.
            buffer.put(bytes);
        }
        catch (UnsupportedEncodingException e)
        {

        }
    }

    public static String decodeString(ByteBuffer buffer, int len)
    {
        String result = null;
        byte[] dest = new byte[len];
        buffer.get(dest);
        try
        {
            result = new String(dest, CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {

        }

        return result;
    }

    public static byte[] str2Bytes(String s)
    {
        if (s != null)
        {
            try
            {
                return s.getBytes(CHARSET);
            }
            catch (UnsupportedEncodingException e)
            {

            }

        }
        // Reached for null input or an unsupported charset.
        return null;
    }

    public static byte[] str2Bytes(String s, String charset)
    {
        if (s != null)
        {
            try
            {
                return s.getBytes(charset);
            }
            catch (UnsupportedEncodingException e)
            {

            }

        }
        return null;
    }

    public static String bytes2Str(byte[] bytes)
    {
        String s = null;
        if (bytes != null)
        {
            // Catches any Exception, not only the charset one, and returns null for null input or
            // on failure.
            try
            {
                s = new String(bytes, CHARSET);
            }
            catch (Exception e)
            {

            }
        }
        return s;
    }
}
