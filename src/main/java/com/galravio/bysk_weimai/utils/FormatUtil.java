/*
 * Converts between ints, bytes and hex or binary strings, and builds framed device packets. Most
 * byte conversions go through text: each byte is masked to 0-255 and written as two hex digits.
 * The digits are joined big-endian and parsed back with Integer or Long parsing. generalPackage
 * and generalPackage2 turn a hex device id and command into bytes with hexString2Bytes. They put
 * the payload between a two-byte header and a trailing 0x0D, with an XOR checksum from getXorValue
 * just before the terminator.
 */
package com.galravio.bysk_weimai.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/***
 * file name : FormatUtil.java
 * description : 格式化工具类
 */

public class FormatUtil {

    /**
     * Output is lowercase, two digits per byte, with a space after each byte including the last,
     * so {0x0A, (byte) 0xFF} gives "0a ff ". The & 0XFF stops negative bytes from printing as
     * eight digits.
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < b.length; i++) {
            int temp = b[i] & 0XFF;
            if (temp > 0X0F) {//大于15
                sb.append(Integer.toHexString(temp) + " ");
            }
            else
                sb.append("0" + Integer.toHexString(temp) + " ");
        }
        return sb.toString();
    }

    /**
     * Int转小位十六进制数组（两字节)
     *
     * @param i
     * @param length 指定转换成不足两字节字节数组长度
     * @return
     */
    public static int[] intToSmallHex(int i, int length) {
        // The hex text is padded with leading zeros to length * 2 digits. Pairs are then read from
        // the right, so the result is little-endian: i = 0x1234 with length 3 gives "001234" and
        // then [0x34, 0x12, 0x00].
        String strHex = Integer.toHexString(i);
        while (strHex.length() < length * 2) {
            strHex = "0" + strHex;
        }
        int strHexLength = strHex.length() / 2;
        int[] dataHex = new int[strHexLength];
        for (int strHexi = 0; strHexi < strHexLength; strHexi++) {
            dataHex[strHexi] = Integer.valueOf(strHex.substring(strHexLength * 2 - strHexi * 2 - 2, strHexLength * 2 - strHexi * 2), 16);
        }
        return dataHex;
    }


    /**
     * Int转小位十六进制字节数组（两字节)
     *
     * @param i
     * @param length 指定转换成不足两字节字节数组长度
     * @return
     */
    public static byte[] intToSmallBytes(int i, int length) {
        // Uses the same padding and right-to-left pairing as intToSmallHex, stored as bytes, so
        // 0x1234 with length 2 gives {0x34, 0x12}.
        String strHex = Integer.toHexString(i);
        while (strHex.length() < length * 2) {
            strHex = "0" + strHex;
        }
        int strHexLength = strHex.length() / 2;
        byte[] dataHex = new byte[strHexLength];
        for (int strHexi = 0; strHexi < strHexLength; strHexi++) {
            dataHex[strHexi] = (byte) (Integer.valueOf(strHex.substring(strHexLength * 2 - strHexi * 2 - 2, strHexLength * 2 - strHexi * 2), 16) & 0xFF);
        }
        return dataHex;
    }

    /**
     * 10进制数转二进制
     *
     * @param original
     * @return
     */
    public static String decToBinary(int original) {
        String result = null;
        if (original != 0) {
            List<Integer> list = new ArrayList<Integer>();
            // Collects the remainders of repeated halving, lowest bit first, then reverses them
            // and left-pads to at least 8 characters. For example, 5 gives remainders 1, 0, 1,
            // then "101", then "00000101". Values over 255 give longer strings.
            while (original != 0) {
                int var = original % 2;
                original = original / 2;
                list.add(var);
            }
            if (list != null) {
                result = "" + String.valueOf(list.get(list.size() - 1));
                for (int i = list.size() - 2; i >= 0; i--) {
                    result += String.valueOf(list.get(i));
                }
            }
            for (; result.length() < 8; ) {
                result = "0" + result;
            }
        } else {
            // Zero never enters the halving loop, so its result is set directly.
            result = "00000000";
        }
        return result;
    }


    /**
     * 二进制转十进制
     *
     * @param binary
     * @return
     */
    public static double binToDecimal(String binary) {

        double var = 0;
        char[] chars = binary.toCharArray();
        List<Integer> list = new ArrayList<Integer>();
        for (char c : chars) {
            list.add(Integer.parseInt("" + c));
        }
        int size = list.size() - 1;
        // Each character must be a decimal digit or parseInt throws. Only digits equal to 1 add 2
        // raised to their distance from the right end, so "00000101" gives 4 + 1 = 5.0. An empty
        // string gives 0.
        for (int i = 0; i < list.size(); i++) {
            int c = list.get(i);
            if (c == 1) {
                var += Math.pow(2, size - i);
            }
        }
        return var;
    }

    /***
     * byte转无符号int
     *
     * @param a
     * @return
     */
    public static int byteToInt(byte a) {
        String resultA;
        int b = 0;
        // The masked value is already the answer, and the hex round trip gives it back unchanged,
        // so (byte) 0xFF gives 255.
        b = a & 0xFF;
        if (b > 0X0F) {
            resultA = Integer.toHexString(b);
        } else {
            resultA = "0" + Integer.toHexString(b);
        }
        return Integer.parseInt((resultA), 16);
    }

    /**
     * 两字节byte轉int
     *
     * @param a
     * @param b
     * @return
     */
    public static int byteToInt(byte a, byte b) {
        String resultA;
        int ah = 0;
        ah = a & 0xFF;
        if (ah > 0X0F) {
            resultA = Integer.toHexString(ah);
        } else {
            resultA = "0" + Integer.toHexString(ah);
        }

        String resultB;
        int bh = 0;
        bh = b & 0xFF;
        if (bh > 0X0F) {
            resultB = Integer.toHexString(bh);
        } else {
            resultB = "0" + Integer.toHexString(bh);
        }
        // a is the high byte, so 0x01 and 0x02 become "0102" and then 258. Results range from 0 to
        // 65535.
        return Integer.parseInt((resultA + resultB), 16);
    }

    /**
     * byte[]to 8bytetolong
     *
     * @return
     */

    public static long byteToLong(byte[] a) {
        int ah = 0;
        String result = "";
        for (int i = 0; i < a.length; i++) {
            ah = a[i] & 0xFF;
            if (ah > 0X0F) {
                result += Integer.toHexString(ah);
            } else {
                result += "0" + Integer.toHexString(ah);
            }
        }

        // The bytes are joined big-endian, so {0x01, 0x00} gives 256. parseLong throws
        // NumberFormatException for an empty array, for more than 8 bytes, or for 8 bytes whose
        // first byte is 0x80 or above.
        return Long.parseLong((result), 16);
    }


    /**
     * 四字节bytes转int
     *
     * @param a
     * @param b
     * @param c
     * @param d
     * @return
     */
    public static int byteToInt(byte a, byte b, byte c, byte d) {
        // a is the high byte. Parsing as a long accepts all eight hex digits, and the int cast
        // keeps the low 32 bits, so 0xFF, 0xFF, 0xFF, 0xFE gives 4294967294 and then -2.
        String resultA;
        int ah = 0;
        ah = a & 0xFF;
        if (ah > 0X0F) {
            resultA = Integer.toHexString(ah);
        } else {
            resultA = "0" + Integer.toHexString(ah);
        }

        String resultB;
        int bh = 0;
        bh = b & 0xFF;
        if (bh > 0X0F) {
            resultB = Integer.toHexString(bh);
        } else {
            resultB = "0" + Integer.toHexString(bh);
        }


        String resultC;
        int ch = 0;
        ch = c & 0xFF;
        if (ch > 0X0F) {
            resultC = Integer.toHexString(ch);
        } else {
            resultC = "0" + Integer.toHexString(ch);
        }
        String resultD;
        int dh = 0;
        dh = d & 0xFF;
        if (dh > 0X0F) {
            resultD = Integer.toHexString(dh);
        } else {
            resultD = "0" + Integer.toHexString(dh);
        }
        // When the top bit of a is set, the value is negative, which callers treat as bad data.
        return (int) Long.parseLong((resultA + resultB + resultC + resultD), 16);
    }

    /**
     * 四字节bytes转long
     *
     * @param a
     * @param b
     * @param c
     * @param d
     * @return
     */
    public static long byteToLong(byte a, byte b, byte c, byte d) {
        String resultA;
        int ah = 0;
        ah = a & 0xFF;
        if (ah > 0X0F) {
            resultA = Integer.toHexString(ah);
        } else {
            resultA = "0" + Integer.toHexString(ah);
        }

        String resultB;
        int bh = 0;
        bh = b & 0xFF;
        if (bh > 0X0F) {
            resultB = Integer.toHexString(bh);
        } else {
            resultB = "0" + Integer.toHexString(bh);
        }


        String resultC;
        int ch = 0;
        ch = c & 0xFF;
        if (ch > 0X0F) {
            resultC = Integer.toHexString(ch);
        } else {
            resultC = "0" + Integer.toHexString(ch);
        }
        String resultD;
        int dh = 0;
        dh = d & 0xFF;
        if (dh > 0X0F) {
            resultD = Integer.toHexString(dh);
        } else {
            resultD = "0" + Integer.toHexString(dh);
        }

        // Unsigned form of the four-byte byteToInt: 0xFF, 0xFF, 0xFF, 0xFE stays 4294967294, and
        // results range from 0 to 4294967295.
        return Long.parseLong((resultA + resultB + resultC + resultD), 16);
    }



    /**
     * 16进制表示的字符串转换为字节数组
     *
     * @param hexString 16进制表示的字符串
     * @return byte[] 字节数组
     */
    public static byte[] hexString2Bytes(String hexString) {
        // hexString的长度对2取整，作为bytes的长度
        byte[] b= null;
        // Returns null for null, empty or odd-length input. Otherwise the text is uppercased so
        // lowercase digits match charToByte's table. Each pair becomes high nibble << 4 | low
        // nibble, so "1a" gives 0x1A.
        if(hexString != null && !hexString.equals("") && hexString.length()%2 == 0) {
            String hexCharacters = hexString.toUpperCase();
            int len = hexCharacters.length() / 2;
             b = new byte[len];
            char[] hc = hexCharacters.toCharArray();
            for (int i = 0; i < len; i++) {
                int p = 2 * i;
                b[i] = (byte) (charToByte(hc[p]) << 4 | charToByte(hc[p + 1]));
            }

        }
        return b;
    }


    private static byte charToByte(char c) {
        // Returns the position of c in the uppercase digit table, 0 to 15, or -1 when c is not in
        // it.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 通用协议数据转换封装
     *
     * @param deviceId
     * @return
     */
    public static byte[] generalPackage(byte[] dataBytes, String deviceId, String order) throws UnsupportedEncodingException {
        // For a payload of length n the frame is n + 13 bytes. Bytes 0-1 are the 0xFD header, 2-7
        // the device id, 8 the command and 9-10 the length. The payload fills 11 to n + 10,
        // followed by the checksum at n + 11 and the terminator at n + 12. A 2-byte payload gives
        // a 15-byte frame with the checksum at index 13.
        byte[] loginBytes = new byte[((dataBytes.length + 13))];
        loginBytes[0] = (byte) 0xfd;//帧头
        loginBytes[1] = (byte) 0xfd;//帧头
        // This log parses id pairs 2 to 6 as hex, the same way the frame bytes are built.
        Log.d("=============", "generalPackage: " + deviceId + "|||||" + hexString2Bytes(deviceId.substring(0, 2))[0] + "|"
                        + (byte) (Integer.valueOf(deviceId.substring(2, 4), 16) & 0xFF) + "|"
                        + (byte) (Integer.valueOf(deviceId.substring(4, 6), 16) & 0xFF) + "|"
                        + (byte) (Integer.valueOf(deviceId.substring(6, 8), 16) & 0xFF) + "|"
                        + (byte) (Integer.valueOf(deviceId.substring(8, 10), 16) & 0xFF) + "|"
                        + (byte) (Integer.valueOf(deviceId.substring(10, 12), 16) & 0xFF)
                     );
        // deviceId needs at least 12 hex characters or substring throws; each pair of characters
        // becomes one id byte.
        loginBytes[2] = hexString2Bytes(deviceId.substring(0, 2))[0];//设备ID
        loginBytes[3] = hexString2Bytes(deviceId.substring(2, 4))[0];//设备ID
        loginBytes[4] = hexString2Bytes(deviceId.substring(4, 6))[0];//设备ID
        loginBytes[5] = hexString2Bytes(deviceId.substring(6, 8))[0];//设备ID
        loginBytes[6] = hexString2Bytes(deviceId.substring(8, 10))[0];//设备ID
        loginBytes[7] = hexString2Bytes(deviceId.substring(10, 12))[0];//设备ID
        // Only the first byte of order is used. An empty or odd-length order makes hexString2Bytes
        // return null, and indexing that throws.
        loginBytes[8] = hexString2Bytes(order)[0];//命令字

        loginBytes[9] = 0x00;//数据域长度
        // Only the low 8 bits of the length are stored, with byte 9 fixed at 0, so a 300-byte
        // payload is recorded as 0x2C.
        loginBytes[10] = (byte) (dataBytes.length & 0xFF);//数据域长度

        for (int i = 0; i < dataBytes.length; i++)
        {
            loginBytes[i + 11] = dataBytes[i];
        }
        // The checksum is the XOR of every byte before its slot, header included. It has to run
        // after the payload copy because it covers those bytes.
        loginBytes[loginBytes.length - 2] = getXorValue(loginBytes, 0, loginBytes.length - 2);
        loginBytes[loginBytes.length - 1] = 0x0D;
        Log.d("=============", "generalPackage: " + FormatUtil.toHexString(loginBytes));
        return loginBytes;
    }

    /**
     * Builds the same frame as generalPackage, except that both length bytes carry the payload
     * length.
     */
    public static byte[] generalPackage2(byte[] dataBytes, String deviceId, String order) throws UnsupportedEncodingException {
        byte[] loginBytes = new byte[((dataBytes.length + 13))];
        loginBytes[0] = (byte) 0xfd;//帧头
        loginBytes[1] = (byte) 0xfd;//帧头
        Log.d("=============", "generalPackage: " + deviceId + "|||||" + hexString2Bytes(deviceId.substring(0, 2))[0] + "|"
                + (byte) (Integer.valueOf(deviceId.substring(2, 4), 16) & 0xFF) + "|"
                + (byte) (Integer.valueOf(deviceId.substring(4, 6), 16) & 0xFF) + "|"
                + (byte) (Integer.valueOf(deviceId.substring(6, 8), 16) & 0xFF) + "|"
                + (byte) (Integer.valueOf(deviceId.substring(8, 10), 16) & 0xFF) + "|"
                + (byte) (Integer.valueOf(deviceId.substring(10, 12), 16) & 0xFF)
        );
        loginBytes[2] = hexString2Bytes(deviceId.substring(0, 2))[0];//设备ID
        loginBytes[3] = hexString2Bytes(deviceId.substring(2, 4))[0];//设备ID
        loginBytes[4] = hexString2Bytes(deviceId.substring(4, 6))[0];//设备ID
        loginBytes[5] = hexString2Bytes(deviceId.substring(6, 8))[0];//设备ID
        loginBytes[6] = hexString2Bytes(deviceId.substring(8, 10))[0];//设备ID
        loginBytes[7] = hexString2Bytes(deviceId.substring(10, 12))[0];//设备ID
        loginBytes[8] = hexString2Bytes(order)[0];//命令字

        // The length is stored big-endian over 16 bits: 300 gives 0x01 then 0x2C. Lengths above
        // 65535 keep only their low 16 bits.
        loginBytes[9] = (byte) ((dataBytes.length / 256) & 0xFF);//数据域长度
        loginBytes[10] = (byte) ((dataBytes.length % 256) & 0xFF);//数据域长度

        for (int i = 0; i < dataBytes.length; i++)
        {
            loginBytes[i + 11] = dataBytes[i];
        }
        loginBytes[loginBytes.length - 2] = getXorValue(loginBytes, 0, loginBytes.length - 2);
        loginBytes[loginBytes.length - 1] = 0x0D;
        Log.d("=============", "generalPackage: " + FormatUtil.toHexString(loginBytes));
        return loginBytes;
    }

    public static String str2HexStr(String str) {

        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        // Uses the platform default charset. Each byte becomes two uppercase hex digits separated
        // by spaces, and trim drops the last space, so "AB" gives "41 42".
        byte[] bs = str.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * 对buff数组的offset开始，求buff数组中从offset到offset+count-1的字节异或校验和，
     *
     * @param buff
     * @param offset
     * @param count
     * @return 从offset处开始，共count字节的异或校验和
     */
    private static byte getXorValue(byte[] buff, int offset, int count) {
        //注意：byte==>int时需要byte&0xff
        int xorValue = 0;
        // The XOR starts from buff[offset], so count must be at least 1 and offset a valid index.
        // For example, 0xFD, 0xFD, 0x01 XOR to 0x01.
        xorValue = buff[offset] & 0xff;

        for (int i = 1; i < count; i++) {
            xorValue ^= buff[offset + i] & 0xff;
        }
        xorValue &= 0xff;
        return (byte) (xorValue);
    }
}
