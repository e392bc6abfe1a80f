/*
 * Converts between bytes, hex text, binary text and numbers, and wraps payloads in a fixed packet
 * layout. generalPackage and generalPackage2 write two 0xFD header bytes, six device bytes parsed
 * from a 12-digit hex string, one type byte and a two-byte length. After that come the payload, an
 * XOR checksum over every earlier byte and a 0x0D tail. The two builders differ only in how they
 * fill the length field. The byteToInt and byteToLong overloads read bytes high first, the same
 * order generalPackage2 uses for its length.
 */
package com.galravio.bysk_kgsk.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FormatUtil {

    /**
     * 将字节数组转换成十六进制显示字符串
     */
    public static String toHexString(byte[] b) {
        // Each byte becomes two lowercase hex digits followed by a space, with the trailing space
        // kept: {0x0A, (byte) 0xFF} gives "0a ff ".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF maps signed bytes to 0..255, so -1 prints as ff and not as
            // ffffffff.
            int value = b[i] & 0xFF;
            if (value > 15) {  //大于F
                stringBuilder.append(Integer.toHexString(value) + " ");
            } else {
                stringBuilder.append("0" + Integer.toHexString(value) + " ");
            }
        }
        return stringBuilder.toString();
    }


    /**
     * 将int转为小端16进制数组
     * @param n
     * @param size
     * @return
     */
    public static int[]  intToSmallHex(int n,int size){
        // Example: n 0x1234 with size 2 gives "1234", which is read two digits at a time from the
        // end to give [0x34, 0x12]. A negative n yields all eight digits of its two's-complement
        // form.
        String tempHex = Integer.toHexString(n);
        while (tempHex.length() < size*2){
            tempHex = "0"+tempHex;
        }
        // realSize is half the padded length rounded down, so the result can have more than size
        // elements; for example, 0x123456 with size 2 gives three.
        int realSize = tempHex.length()/2;
        int[] smallHexs = new int[realSize];
        for (int i=0;i<realSize;i++){
            smallHexs[i] = Integer.valueOf(tempHex.substring(2*realSize-i*2-2,2*realSize-i*2),16);
        }
        return smallHexs;
    }

    /**
     * 将int转为小端bytes数组
     * @param n
     * @param size
     * @return
     */
    public static byte[]  intToSmallBytes(int n,int size){
        // Same digit walk as intToSmallHex, but each pair is stored as a byte: 0xABCD with size 2
        // gives {(byte) 0xCD, (byte) 0xAB}.
        String tempHex = Integer.toHexString(n);
        while (tempHex.length() < size*2){
            tempHex = "0"+tempHex;
        }
        int realSize = tempHex.length()/2;
        byte[] smallHexs = new byte[realSize];
        for (int i=0;i<realSize;i++){
            int temp = Integer.valueOf(tempHex.substring(2*realSize-i*2-2,2*realSize-i*2),16) & 0xFF;
            smallHexs[i] = (byte) temp;
        }
        return smallHexs;
    }

    /**
     * Returns the base-2 digits of number, left-padded with zeros to at least eight. For example,
     * 5 gives 00000101, while 300 gives nine digits, 100101100.
     */
    public static String decToBinary(int number) {
        String binaryStr = null;

        // 十进制的数0二进制为0x0（二进制为8个0）(二进制8bit为一个字节)
        if (0 == number) {
            return "00000000";
        }
        // 存储二进制的每一位的list
        List<Integer> list = new ArrayList<Integer>();

        // 除2取余数
        while (0 != number) {
            // 余数
            int remainder = number % 2;
            // 被除数
            number = number / 2;
            // 余数放中后面
            list.add(remainder);
        }

        if (null != list) {
            // list越到后面越高位
            // 从高位到低位拼接成二进制字符串
            binaryStr = list.get(list.size() - 1) + "";

            for (int i = list.size() - 2; i >= 0; i--) {
                binaryStr += list.get(i) + "";
            }
        }
        // 补齐8位
        while (binaryStr.length() < 8) {
            binaryStr = "0" + binaryStr;
        }

        return binaryStr;
    }

    /**
     * Adds 2 raised to each digit's place value for every '1', counting places from the right end:
     * "101" gives 4 + 1 = 5.0. Any other digit adds nothing, and a non-digit character makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static double binToDecimal(String binaryStr) {
        char[] bin = binaryStr.toCharArray();

        List<Integer> list = new ArrayList<Integer>();

        for (char c : bin) {
            list.add(Integer.parseInt(c + ""));
        }

        int position = list.size() - 1;
        double decimal = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == 1) {
                decimal += Math.pow(2, position - i);
            }
        }

        return decimal;
    }

    /**
     * 16进制表示的字符串转换为字节数组
     *
     * @param hexString 16进制表示的字符串
     * @return byte[] 字节数组
     */
    public static byte[] hexString2Bytes(String hexString) {
        // hexString的长度对2取整，作为bytes的长度
        if (hexString == null || hexString.equals("") || hexString.length() % 2 != 0) {
            // Null, empty or odd-length input returns null. Callers that index the result, as the
            // packet builders do, therefore need an even-length hex string.
            return null;
        }
        // Upper-casing lets lowercase digits match the table in charToByte: "1a2b" gives {0x1A,
        // 0x2B}.
        hexString = hexString.toUpperCase();
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        char[] hexChars = hexString.toCharArray();
        // 将hexString转换成byte数组
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }

        return bytes;
    }

    /**
     * 字符转换为字节
     *
     * @param c 字符
     * @return byte 字节
     */
    private static byte charToByte(char c) {
        // Returns 0..15 for an upper-case hex digit and -1 for any other character.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 生成通用包:[包头0xFD 0xFD][设备6字节][类型][长度高字节0x00][长度(一个字节)][数据][异或校验][包尾0x0D]
     *
     * @param bytes 要发送的bytes
     * @return 组包成功的数据
     * @throws UnsupportedEncodingException
     */
    public static byte[] generalPackage(byte[] bytes, String device, String type) throws UnsupportedEncodingException {
        // The 13 extra bytes are framing: 2 header, 6 device, 1 type, 2 length, 1 checksum and 1
        // tail, with the payload between the length and the checksum. This variant writes only the
        // low byte of the payload length, so a 300-byte payload is recorded as 0x2C.
        byte[] result = new byte[bytes.length + 13];

        // 包头:两个0xFD
        result[0] = (byte) 0xFD;
        result[1] = (byte) 0xFD;

        // This log parses pairs 2-6 as hex, the same way the device bytes are built below.
        Log.d("=============", "generalPackage: " + device +
                "|||||" + FormatUtil.hexString2Bytes(device.substring(0, 2))[0] +
                "|" + (byte) (Integer.valueOf(device.substring(2, 4), 16) & 0xFF) +
                "|" + (byte) (Integer.valueOf(device.substring(4, 6), 16) & 0xFF) +
                "|" + (byte) (Integer.valueOf(device.substring(6, 8), 16) & 0xFF) +
                "|" + (byte) (Integer.valueOf(device.substring(8, 10), 16) & 0xFF) +
                "|" + (byte) (Integer.valueOf(device.substring(10, 12), 16) & 0xFF)
        );

        // 设备
        result[2] = FormatUtil.hexString2Bytes(device.substring(0, 2))[0];
        // device must hold at least 12 hex digits; a shorter string makes substring throw
        // StringIndexOutOfBoundsException.
        result[3] = FormatUtil.hexString2Bytes(device.substring(2, 4))[0];
        result[4] = FormatUtil.hexString2Bytes(device.substring(4, 6))[0];
        result[5] = FormatUtil.hexString2Bytes(device.substring(6, 8))[0];
        result[6] = FormatUtil.hexString2Bytes(device.substring(8, 10))[0];
        result[7] = FormatUtil.hexString2Bytes(device.substring(10, 12))[0];

        // 类型
        result[8] = FormatUtil.hexString2Bytes(type)[0];

        // 长度高字节固定为0
        result[9] = 0x00;

        // 长度低字节
        result[10] = (byte) (bytes.length & 0xFF);

        // 数据
        for (int i = 0; i < bytes.length; i++) {
            // The payload starts at index 11, immediately after the two length bytes.
            result[i + 11] = bytes[i];
        }

        // xor
        result[result.length - 2] = getXorValue(result, 0, result.length - 2);

        // 包尾:0x0D
        result[result.length - 1] = (byte) 0x0D;

        Log.d("=============", "generalPackage: " + toHexString(result));
        return result;
    }

    /**
     * 生成通用包:[包头0xFD 0xFD][设备6字节][类型][长度(两个字节, 高在前)][数据][异或校验][包尾0x0D]
     *
     * @param bytes 要发送的bytes
     * @return 组包成功的数据
     * @throws UnsupportedEncodingException
     */
    public static byte[] generalPackage2(byte[] bytes, String device, String type) throws UnsupportedEncodingException {
        // Builds the same frame as generalPackage; only the length field differs, written here
        // high byte first across two bytes.
        byte[] result = new byte[bytes.length + 13];

        // 包头:两个0xFD
        result[0] = (byte) 0xFD;
        result[1] = (byte) 0xFD;

        Log.d("=============", "generalPackage: " + device +
                "|||||" + FormatUtil.hexString2Bytes(device.substring(0, 2))[0] +
                "|" + (byte) (Integer.valueOf(device.substring(2, 4), 16) & 0xFF) +
                "|" + (byte) (Integer.valueOf(device.substring(4, 6), 16) & 0xFF) +
                "|" + (byte) (Integer.valueOf(device.substring(6, 8), 16) & 0xFF) +
                "|" + (byte) (Integer.valueOf(device.substring(8, 10), 16) & 0xFF) +
                "|" + (byte) (Integer.valueOf(device.substring(10, 12), 16) & 0xFF)
        );

        // 设备
        result[2] = FormatUtil.hexString2Bytes(device.substring(0, 2))[0];
        result[3] = FormatUtil.hexString2Bytes(device.substring(2, 4))[0];
        result[4] = FormatUtil.hexString2Bytes(device.substring(4, 6))[0];
        result[5] = FormatUtil.hexString2Bytes(device.substring(6, 8))[0];
        result[6] = FormatUtil.hexString2Bytes(device.substring(8, 10))[0];
        result[7] = FormatUtil.hexString2Bytes(device.substring(10, 12))[0];

        // 类型
        result[8] = FormatUtil.hexString2Bytes(type)[0];

        int length = bytes.length;
        // Example: a 300-byte payload gives 300 / 256 = 1 and 300 % 256 = 44, so the length field
        // is 0x01 0x2C, and byteToInt(b1, b2) reads it back as 300.
        result[9] = (byte) (length / 256 & 0xFF);
        result[10] = (byte) (length % 256 & 0xFF);

        // 数据
        for (int i = 0; i < bytes.length; i++) {
            result[i + 11] = bytes[i];
        }

        // xor
        result[result.length - 2] = getXorValue(result, 0, result.length - 2);

        // 包尾:0x0D
        result[result.length - 1] = (byte) 0x0D;

        Log.d("=============", "generalPackage: " + toHexString(result));
        return result;
    }


    /**
     * 字符串转成十六进制字符串
     *
     * @param str
     * @return
     */
    public static String str2HexStr(String str) {

        // Each byte of str's default-charset encoding becomes two upper-case hex digits, with
        // pairs separated by a space and the end trimmed: "AB" gives "41 42".
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            //取出高四位
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            //取出低四位
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * 数组求异或
     *
     * @param buff
     * @param offset
     * @param count
     * @return
     */
    private static byte getXorValue(byte[] buff, int offset, int count) {
        // XORs count bytes starting at offset. count must be at least 1, because buff[offset] is
        // always read. The packet builders pass offset 0 and length minus 2, which covers header
        // through payload, so the two 0xFD header bytes cancel each other out.
        int xorValue = buff[offset] & 0xFF; // 把第一个字节赋到xor上
        for (int i = 1; i < count; i++) {
            xorValue = xorValue ^ (buff[offset + i] & 0xFF);
        }
        return (byte) (xorValue & 0xFF);
    }

    /**
     * byte转无符号int
     *
     * @param b 字节
     * @return int
     */
    public static int byteToInt(byte b) {
        // The result equals b & 0xFF, reached by a hex round trip: (byte) 0xFE becomes "fe", which
        // parses as 254.
        int value = b & 0xFF;
        int intValue = 0;
        String resultA = "";
        if (value > 15) {
            resultA += Integer.toHexString(value);
        } else {
            resultA += "0" + Integer.toHexString(value);
        }

        intValue = Integer.parseInt(resultA, 16);

        return intValue;
    }

    /**
     * 两个字节(高在前)转int
     *
     * @return int
     */
    public static int byteToInt(byte b1, byte b2) {
        // Reads two bytes high first: 0x01 and 0x2C give "012c", which is 300. The maximum, 65535,
        // comes from FF FF.
        int aValue = b1 & 0xFF;
        int bValue = b2 & 0xFF;
        int intValue = 0;
        String resultA = "";
        if (aValue > 15) {
            resultA += Integer.toHexString(aValue);
        } else {
            resultA += "0" + Integer.toHexString(aValue);
        }

        String resultB = "";
        if (bValue > 15) {
            resultB += Integer.toHexString(bValue);
        } else {
            resultB += "0" + Integer.toHexString(bValue);
        }

        intValue = Integer.parseInt(resultA + resultB, 16);

        return intValue;
    }

    /**
     * 字节数组(高在前)转long
     *
     * @param b 字节数组
     * @return long
     */
    public static long byteToLong(byte[] b) {
        // Builds two hex digits per byte, with the first byte highest: {0x01, 0x00} gives 256.
        // Long.parseLong throws NumberFormatException for an empty array, and also for eight bytes
        // whose first byte is 0x80 or more.
        String data = "";
        for (int i = 0; i < b.length; i++) {
            int value = b[i]&0xFF;
            if (value < 0x10) {
                // 不足两位时补0
                data+= "0" + Integer.toHexString(value);
            } else {
                data += Integer.toHexString(value);
            }
        }
        return Long.parseLong(data, 16);
    }
    /**
     * 四个字节(高在前)转int
     *
     * @return int
     */
    public static int byteToInt(byte b1, byte b2, byte b3, byte b4) {
        // The eight hex digits are parsed as a long so that values above 7fffffff do not throw,
        // and the cast to int keeps the low 32 bits: 00 00 01 2C gives 300.
        int aValue = b1 & 0xFF;
        int bValue = b2 & 0xFF;
        int cValue = b3 & 0xFF;
        int dValue = b4 & 0xFF;
        int intValue = 0;
        String resultA = "";
        if (aValue > 15) {
            resultA += Integer.toHexString(aValue);
        } else {
            resultA += "0" + Integer.toHexString(aValue);
        }

        String resultB = "";
        if (bValue > 15) {
            resultB += Integer.toHexString(bValue);
        } else {
            resultB += "0" + Integer.toHexString(bValue);
        }

        String resultC = "";
        if (cValue > 15) {
            resultC += Integer.toHexString(cValue);
        } else {
            resultC += "0" + Integer.toHexString(cValue);
        }

        String resultD = "";
        if (dValue > 15) {
            resultD += Integer.toHexString(dValue);
        } else {
            resultD += "0" + Integer.toHexString(dValue);
        }


        // When the top byte is 0x80 or above the value is negative, which callers treat as bad data.
        intValue = (int) Long.parseLong(resultA + resultB + resultC + resultD, 16);

        return intValue;
    }

    /**
     * Builds the same digits as the four-byte byteToInt but keeps them as a long, so the result is
     * unsigned, from 0 to 4294967295: FF FF FF FE gives 4294967294.
     */
    public static long byteToLong(byte b1, byte b2, byte b3, byte b4) {
        int aValue = b1 & 0xFF;
        int bValue = b2 & 0xFF;
        int cValue = b3 & 0xFF;
        int dValue = b4 & 0xFF;
        long longValue = 0;
        String resultA = "";
        if (aValue > 15) {
            resultA += Integer.toHexString(aValue);
        } else {
            resultA += "0" + Integer.toHexString(aValue);
        }

        String resultB = "";
        if (bValue > 15) {
            resultB += Integer.toHexString(bValue);
        } else {
            resultB += "0" + Integer.toHexString(bValue);
        }

        String resultC = "";
        if (cValue > 15) {
            resultC += Integer.toHexString(cValue);
        } else {
            resultC += "0" + Integer.toHexString(cValue);
        }

        String resultD = "";
        if (dValue > 15) {
            resultD += Integer.toHexString(dValue);
        } else {
            resultD += "0" + Integer.toHexString(dValue);
        }


        longValue = Long.parseLong(resultA + resultB + resultC + resultD, 16);

        return longValue;
    }
}
