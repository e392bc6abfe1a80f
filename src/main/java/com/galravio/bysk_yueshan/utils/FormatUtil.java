/*
 * Converts between bytes, numbers and hex or binary strings, and builds frames for a device
 * protocol. Most helpers work by formatting or parsing hex strings. generalPackage and
 * generalPackage2 use hexString2Bytes to pack a 6-byte address and a command into a frame, then
 * seal it with an XOR checksum from getXorValue. No state is held; every method is static.
 */
package com.galravio.bysk_yueshan.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 工具类
 */
public class FormatUtil {

    /**
     * 一byte数组转换为16进制String
     */
    public static String toHexString(byte[] b) {
        // Each byte becomes two lower-case hex digits plus a space, trailing space included:
        // {0x0A, 0xFF} gives "0a ff ".
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < b.length; ++i) {
            int temp = b[i] & 0xFF;
            if (temp > 0x0F) {
                buffer.append(Integer.toHexString(temp) + " ");
            } else {
                buffer.append("0" + Integer.toHexString(temp) + " ");
            }
        }
        return buffer.toString();
    }

    /**
     * 无符号16进制转换为小端（低字节存于低地址）的16进制
     */
    public static int[] intToSmallHex(int s, int length) {
        // Pads the hex of s to length bytes, then reads pairs from the end so the lowest byte
        // comes first: s 0x1234 with length 3 gives "001234" and {0x34, 0x12, 0x00}. A value wider
        // than length keeps all its bytes, so the array can be longer than asked. A negative s has
        // 8 hex digits, so it gives at least 4 bytes.
        String hexString = Integer.toHexString(s);
        while (hexString.length() < length * 2) {
            hexString = "0" + hexString;
        }
        int hexlen = hexString.length() / 2;
        int[] hexs = new int[hexlen];
        for (int i = 0; i < hexlen; i++) {
            hexs[i] = Integer.valueOf(hexString.substring(hexlen * 2 - i * 2 - 2, hexlen * 2 - i * 2), 16);
        }
        return hexs;
    }

    /**
     * 无符号16进制转换为小端（低字节存于低地址）的16进制 Byte
     */
    public static byte[] intToSmallBytes(int s, int length) {
        // Uses the same byte order as intToSmallHex, but stores the values as signed bytes, so
        // 0xFF becomes -1.
        String hexString = Integer.toHexString(s);
        while (hexString.length() < length * 2) {
            hexString = "0" + hexString;
        }
        int hexlen = hexString.length() / 2;
        byte[] hexs = new byte[hexlen];
        for (int i = 0; i < hexlen; i++) {
            int tem = Integer.valueOf(hexString.substring(hexlen * 2 - i * 2 - 2, hexlen * 2 - i * 2), 16) & 0xFF;
            hexs[i] = (byte) tem;
        }
        return hexs;
    }

    /**
     * 10进制 转2进制
     */
    public static String decToBinary(int temp) {
        String result = "";
        List<Integer> list = new ArrayList<>();
        // Zero needs its own case because the loop would leave the list empty. Other values
        // collect remainders lowest bit first, are read back in reverse and padded to 8 digits: 5
        // gives 1,0,1 and then "00000101". Values above 255 give more than 8 digits.
        if (temp == 0) {
            result = "00000000";
        } else {
            while (temp != 0) {
                int ch = temp % 2;
                temp = temp / 2;
                list.add(ch);
            }

            if (list != null) {
                result = "" + String.valueOf(list.get(list.size() - 1));
                for (int i = list.size() - 2; i >= 0; i--) {
                    result += String.valueOf(list.get(i));
                }
            }
            while (result.length() < 8) {
                result = "0" + result;
            }
        }
        return result;
    }

    /**
     * 2进制 转10进制
     */
    public static double binToDecimal(String str) {
        // Each character must be a digit, or parseInt throws. Only 1s add their weight, so "0101"
        // gives 4 + 1 = 5.0 and any other digit counts as 0.
        char[] chars = str.toCharArray();
        List<Integer> list = new ArrayList<>();
        for (char aChar : chars) {
            list.add(Integer.parseInt("" + aChar));
        }
        double result = 0;
        int size = list.size() - 1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == 1) {
                result += Math.pow(2, size - i);
            }
        }
        return result;
    }

    /**
     * byte 转为无符号int
     */
    public static int byteToInt(byte b) {
        String result;
        // Masking with 0xff gives the unsigned value, so (byte) 0xF0 becomes 240; the hex round
        // trip returns that same number.
        int temp = (int) (b & 0xff);
        if (temp > 0x0F)
            result = Integer.toHexString(temp);
        else
            result = "0" + Integer.toHexString(temp);
        return Integer.parseInt(result, 16);
    }

    /**
     * 两个byte按高位在前拼为int
     */
    public static int byteToInt(byte b, byte b1) {
        String result, result1;
        // High byte first: 0x12 then 0x34 gives 0x1234 = 4660.
        int temp = (int) (b & 0xff);
        if (temp > 0x0F)
            result = Integer.toHexString(temp);
        else
            result = "0" + Integer.toHexString(temp);
        temp = (int) (b1 & 0xff);
        if (temp > 0x0F)
            result1 = Integer.toHexString(temp);
        else
            result1 = "0" + Integer.toHexString(temp);
        return Integer.parseInt(result + result1, 16);
    }

    /**
     * byte数组按高位在前拼为long
     */
    public static long byteToLong(byte[] b) {
        // Reads the array high byte first. Long.parseLong throws for an empty array, for more than
        // 8 bytes, and for 8 bytes whose first byte is 0x80 or more.
        String result = "";
        for (int i = 0; i < b.length; i++) {
            int temp = (int) (b[i] & 0xff);
            if (temp > 0x0F)
                result += Integer.toHexString(temp);
            else
                result += "0" + Integer.toHexString(temp);
        }
        return Long.parseLong(result, 16);
    }

    /**
     * 四个byte按高位在前拼为int
     */
    public static int byteToInt(byte b, byte b1, byte b2, byte b3) {
        // Parsing as a long avoids the exception Integer.parseInt gives above 0x7FFFFFFF. The cast
        // keeps the low 32 bits, so 0xFF 0xFF 0xFF 0xFF gives -1.
        String result, result1, result2, result3;
        int temp = (int) (b & 0xff);
        if (temp > 0x0F)
            result = Integer.toHexString(temp);
        else
            result = "0" + Integer.toHexString(temp);
        temp = (int) (b1 & 0xff);
        if (temp > 0x0F)
            result1 = Integer.toHexString(temp);
        else
            result1 = "0" + Integer.toHexString(temp);
        temp = (int) (b2 & 0xff);
        if (temp > 0x0F)
            result2 = Integer.toHexString(temp);
        else
            result2 = "0" + Integer.toHexString(temp);
        temp = (int) (b3 & 0xff);
        if (temp > 0x0F)
            result3 = Integer.toHexString(temp);
        else
            result3 = "0" + Integer.toHexString(temp);
        // A first byte of 0x80 or more gives a negative value, which callers treat as bad data.
        return (int) Long.parseLong(result + result1 + result2 + result3, 16);
    }

    /**
     * 四个byte按高位在前拼为long
     */
    public static long byteToLong(byte b, byte b1, byte b2, byte b3) {
        // Builds the same digits as the int version but does not cast them, so the result stays
        // unsigned, from 0 to 4294967295.
        String result, result1, result2, result3;
        int temp = (int) (b & 0xff);
        if (temp > 0x0F)
            result = Integer.toHexString(temp);
        else
            result = "0" + Integer.toHexString(temp);
        temp = (int) (b1 & 0xff);
        if (temp > 0x0F)
            result1 = Integer.toHexString(temp);
        else
            result1 = "0" + Integer.toHexString(temp);
        temp = (int) (b2 & 0xff);
        if (temp > 0x0F)
            result2 = Integer.toHexString(temp);
        else
            result2 = "0" + Integer.toHexString(temp);
        temp = (int) (b3 & 0xff);
        if (temp > 0x0F)
            result3 = Integer.toHexString(temp);
        else
            result3 = "0" + Integer.toHexString(temp);
        return Long.parseLong(result + result1 + result2 + result3, 16);
    }

    /**
     * 16进制的字符串表示转成字节数组
     */
    public static byte[] hexString2Bytes(String hexString) {
        // hexString的长度对2取整，作为bytes的长度
        if (hexString == null || hexString.equals("") || hexString.length() % 2 != 0)
            return null;
        // Upper-casing lets lower-case input match the lookup table in charToByte.
        hexString = (hexString.toUpperCase());
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        char[] hexChars = hexString.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The high digit is shifted 4 left and OR-ed with the low digit: "3F" gives 0x3F.
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

    private static byte charToByte(char c) {
        // A character outside 0-9 and A-F gives -1 here rather than an exception, so
        // hexString2Bytes still returns a byte for that pair.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 打包 手机通用协议
     */
    public static byte[] generalPackage(byte[] params, String id, String command) throws UnsupportedEncodingException {
        // The frame is params.length + 13 bytes: 2 start bytes, 6 address bytes, the command, node
        // number 0, one length byte, the params, the XOR byte and 0x0D. id needs at least 12 hex
        // characters, or substring throws. command must be a non-empty, even-length hex string, or
        // the [0] on a null array throws.
        byte[] bytes = new byte[params.length + 13];
        bytes[0] = (byte) 0xfd;//起始符
        bytes[1] = (byte) 0xfd;//起始符

        // Parses the id pairs as hex for logging before the frame is built.
        Log.d("=============", "generalPackage: " + id + "|||||" + hexString2Bytes(id.substring(0, 2))[0] + "|" + (byte) (Integer.valueOf(id.substring(2, 4), 16) & 0xff) + "|" + (byte) (Integer.valueOf(id.substring(4, 6), 16) & 0xff) + "|" + (byte) (Integer.valueOf(id.substring(6, 8), 16) & 0xff) + "|" + (byte) (Integer.valueOf(id.substring(8, 10), 16) & 0xff) + "|" + (byte) (Integer.valueOf(id.substring(10, 12), 16) & 0xff));

        bytes[2] = hexString2Bytes(id.substring(0, 2))[0];//地址码
        bytes[3] = hexString2Bytes(id.substring(2, 4))[0];//地址码
        bytes[4] = hexString2Bytes(id.substring(4, 6))[0];//地址码
        bytes[5] = hexString2Bytes(id.substring(6, 8))[0];//地址码
        bytes[6] = hexString2Bytes(id.substring(8, 10))[0];//地址码
        bytes[7] = hexString2Bytes(id.substring(10, 12))[0];//地址码

        bytes[8] = FormatUtil.hexString2Bytes(command)[0];//功能码
        bytes[9] = 0x00;//节点编号
        // Only one length byte is kept, so a 300-byte payload is sent with length 300 & 0xff = 44.
        bytes[10] = (byte) (params.length & 0xff);//数据长度
        for (int i = 0; i < params.length; i++) {
            bytes[i + 11] = params[i];//信息数据
        }
        //异或从 第一个开始到倒数第三个
        bytes[bytes.length - 2] = getXorValue(bytes, 0, bytes.length - 2);//异或校验码
        bytes[bytes.length - 1] = 0x0d;//结束符位 回车符
        Log.d("=============", "generalPackage: " + FormatUtil.toHexString(bytes));
        return bytes;
    }

    /**
     * 打包 手机通用协议
     */
    public static byte[] generalPackage2(byte[] params, String id, String command) throws UnsupportedEncodingException {
        byte[] bytes = new byte[params.length + 13];
        bytes[0] = (byte) 0xfd;//起始符
        bytes[1] = (byte) 0xfd;//起始符

        Log.d("=============", "generalPackage: " + id + "|||||" + hexString2Bytes(id.substring(0, 2))[0] + "|" + (byte) (Integer.valueOf(id.substring(2, 4), 16) & 0xff) + "|" + (byte) (Integer.valueOf(id.substring(4, 6), 16) & 0xff) + "|" + (byte) (Integer.valueOf(id.substring(6, 8), 16) & 0xff) + "|" + (byte) (Integer.valueOf(id.substring(8, 10), 16) & 0xff) + "|" + (byte) (Integer.valueOf(id.substring(10, 12), 16) & 0xff));

        bytes[2] = hexString2Bytes(id.substring(0, 2))[0];//地址码
        bytes[3] = hexString2Bytes(id.substring(2, 4))[0];//地址码
        bytes[4] = hexString2Bytes(id.substring(4, 6))[0];//地址码
        bytes[5] = hexString2Bytes(id.substring(6, 8))[0];//地址码
        bytes[6] = hexString2Bytes(id.substring(8, 10))[0];//地址码
        bytes[7] = hexString2Bytes(id.substring(10, 12))[0];//地址码

        byte[] command1 = FormatUtil.hexString2Bytes(command);//功能码
        bytes[8] = command1[0];
        // Two length bytes, high byte first, take the place of the node number: 300 params give
        // 0x01 and 0x2C.
        bytes[9] = (byte) (params.length / 256 & 0xff);//数据长度
        bytes[10] = (byte) (params.length % 256 & 0xff);
        for (int i = 0; i < params.length; i++) {
            bytes[i + 11] = params[i];//信息数据
        }

        //异或从 第一个开始到倒数第三个
        bytes[bytes.length - 2] = getXorValue(bytes, 0, bytes.length - 2);//异或校验码
        bytes[bytes.length - 1] = 0x0d;//结束符位 回车符
        Log.d("=============", "generalPackage: " + FormatUtil.toHexString(bytes));
        return bytes;
    }

    /**
     * 转换字符串为十六进制编码
     *
     * @param s 原始字符串
     * @return 转换成十六进制的字符串
     */
    public static String str2HexStr(String s) {

        // Encodes with the platform default charset, and each byte becomes two upper-case digits
        // separated by spaces, then trimmed: "AB" gives "41 42".
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = s.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++) {
            // Masking before the shift keeps the index within 0 to 15, negative bytes included.
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * 方法描述：XOR异或算法
     *
     * @param value  参与异或计算的byte数组
     * @param offset 字节跳过的个数（在输入数组中开始处）
     * @param count  转换的字节个数,
     * @return 方法返回一个byte类型的表示过异或后的数字
     */
    private static byte getXorValue(byte[] value, int offset, int count) {
        // XORs count bytes starting at offset. value[offset] is read even when count is 0, so
        // offset must lie inside the array.
        int tmp = value[offset] & 0XFF;
        for (int i = 1; i < count; i++) {
            tmp ^= (value[i + offset] & 0XFF);
        }
        return (byte) (tmp & 0XFF);
    }
}
