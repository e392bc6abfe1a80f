/*
 * Converts between integers, bytes, binary strings and hex strings, and builds command frames for
 * a byte protocol. Multi-byte parsing is big-endian: each byte becomes two hex digits and the
 * joined string is parsed in base 16. The intToSmall helpers go the other way, lowest byte first.
 * generalPackage and generalPackage2 take their address and command bytes from hexString2Bytes and
 * their checksum from getXorValue.
 */
package com.galravio.bysk_5gyunsp.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FormatUtil {
    // 字节数组转16进制
    public static String toHexString(byte[] b) {
        // Each byte becomes two lowercase digits and a trailing space, so {0x0A, (byte)0xFF} gives
        // "0a ff "; an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            int value = b[i]&0xFF;
            if(value > 15) {
                sb.append(Integer.toHexString(value) + " ");
            } else {
                sb.append("0"+ Integer.toHexString(value) + " ");
            }
        }
        return sb.toString();
    }
    /**
     * Returns the bytes of num lowest first. Example: 0x1234 with length 1 needs no padding,
     * length becomes 2, and the result is {0x34, 0x12}; 0x34 with length 2 pads to "0034" and
     * gives {0x34, 0x00}.
     */
    public static int[] intToSmallHex(int num, int length) {

        String hex= Integer.toHexString(num);

        while (hex.length() < 2*length) {

            hex="0"+hex;

        }


        // length is recomputed from the digit count and rounded down, so 0x123 with length 1
        // yields only {0x23}. A negative num gives eight digits and four entries.
        length=hex.length()/2;

        int smallHexs[]=new int[length];

        for (int i = 0; i < length; i++) {

            smallHexs[i] = Integer.valueOf(hex.substring(2*length-i*2-2, 2*length-i*2), 16);

        }

        return smallHexs;
    }
    /**
     * Works like intToSmallHex but returns bytes, so values from 128 to 255 read back as negative
     * Java bytes.
     */
    public static byte[] intToSmallBytes(int num, int length) {

        String hex= Integer.toHexString(num);

        while (hex.length() < 2*length) {

            hex="0"+hex;

        }


        length=hex.length()/2;

        byte smallHexs[]=new byte[length];

        for (int i = 0; i < length; i++) {
            int ve = Integer.valueOf(hex.substring(2*length-i*2-2, 2*length-i*2), 16);
            smallHexs[i] = (byte) (ve & 0xFF);

        }

        return smallHexs;
    }
    /**
     * Writes num in base 2, most significant bit first, padded to at least eight digits: 5 gives
     * "00000101", 0 gives "00000000", and 256 keeps all nine digits, "100000000".
     */
    public static String decToBinary(int num) {

        String binary;
        List<Integer> binaryArr = new ArrayList<>();
        if (num==0) {

            binary = "00000000";

        }

        else {

            String str="";
            while (num != 0) {

                // Remainders come out lowest bit first, so the string is assembled from the end of
                // the list backwards.
                binaryArr.add(num % 2);
                num /= 2;

            }

            if (binaryArr != null) {

                str = str + String.valueOf(binaryArr.get(binaryArr.size() - 1));

                for (int i = binaryArr.size() - 2; i >= 0; i--) {

                    str += String.valueOf(binaryArr.get(i));

                }

            }

            binary=str;

            for(int i=0;binary.length()<8;i++){

                binary="0"+binary;

            }

        }

        return binary;

    }
    /**
     * Weights each character by its power of two counted from the right and adds only those equal
     * to 1, so "0101" gives 4 + 1 = 5.0. A non-digit character throws NumberFormatException;
     * digits 2 to 9 parse but add nothing.
     */
    public static double binToDecimal(String binary) {

        char[] binArr=binary.toCharArray();

        List<Integer> numArr=new ArrayList<>();

        for (char bin:binArr ) {

            numArr.add(Integer.parseInt(bin+""));

        }

        double num=0;

        for (int i = numArr.size()-1, j = 0; i >= 0 && j<numArr.size(); i--, j++) {

            if (numArr.get(j)==1) {

                num+=Math.pow(2, i);

            }
        }

        return num;

    }
    //解析单字节方法
    public static int byteToInt(byte ibb)
    {
        String result1;
        // The hex round trip returns ibb & 0xFF, so (byte)0xF0 gives 240 rather than -16.
        int ib = ibb & 0xFF;
        if(ib > 15) {
            result1 = Integer.toHexString(ib);
        } else {
            result1 = "0" + Integer.toHexString(ib);
        }
        return Integer.parseInt(result1,16);
    }
    //解析双字节方法
    public static int byteToInt(byte ibh, byte ibl)
    {
        String result1;
        String result2;
        int ib = ibh & 0xFF;
        if(ib > 15) {
            result1 = Integer.toHexString(ib);
        } else {
            result1 = "0" + Integer.toHexString(ib);
        }
        ib = ibl & 0xFF;
        if(ib > 15) {
            result2 = Integer.toHexString(ib);
        } else {
            result2 = "0" + Integer.toHexString(ib);
        }
        // This is big-endian: 0x01 and 0x02 join to "0102", which is 258.
        return Integer.parseInt(result1 + result2,16);
    }

    //解析多字节方法
    public static long byteToLong(byte[] bytes)
    {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            int ib = bytes[i]& 0xFF;
            if(ib > 15) {
                result += Integer.toHexString(ib);
            } else {
                result +=  "0" + Integer.toHexString(ib);
            }
        }
        // An empty array leaves result empty and parseLong throws NumberFormatException. Eight
        // bytes whose first is 0x80 or above also throw, because the value exceeds Long.MAX_VALUE.
        return Long.parseLong(result,16);
    }
    //解析4字节方法
    public static int byteToInt(byte ibh, byte ibm, byte ibl,byte ibml)
    {
        String result1;
        String result2;
        String result3;
        String result4;
        int ib = ibh & 0xFF;
        if(ib > 15) {
            result1 = Integer.toHexString(ib);
        } else {
            result1 = "0" + Integer.toHexString(ib);
        }
        ib = ibm & 0xFF;
        if(ib > 15) {
            result2 = Integer.toHexString(ib);
        } else {
            result2 = "0" + Integer.toHexString(ib);
        }
        ib = ibl & 0xFF;
        if(ib > 15) {
            result3 = Integer.toHexString(ib);
        } else {
            result3 = "0" + Integer.toHexString(ib);
        }
        ib = ibml & 0xFF;
        if(ib > 15) {
            result4 = Integer.toHexString(ib);
        } else {
            result4 = "0" + Integer.toHexString(ib);
        }
        // The value is parsed as a long and then narrowed, so bytes FF FF FF FF give -1.
        return (int) Long.parseLong(result1 + result2 + result3 + result4,16);
    }
    //解析4字节方法
    public static long byteToLong(byte ibh, byte ibm, byte ibl,byte ibml)
    {
        String result1;
        String result2;
        String result3;
        String result4;
        int ib = ibh & 0xFF;
        if(ib > 15) {
            result1 = Integer.toHexString(ib);
        } else {
            result1 = "0" + Integer.toHexString(ib);
        }
        ib = ibm & 0xFF;
        if(ib > 15) {
            result2 = Integer.toHexString(ib);
        } else {
            result2 = "0" + Integer.toHexString(ib);
        }
        ib = ibl & 0xFF;
        if(ib > 15) {
            result3 = Integer.toHexString(ib);
        } else {
            result3 = "0" + Integer.toHexString(ib);
        }
        ib = ibml & 0xFF;
        if(ib > 15) {
            result4 = Integer.toHexString(ib);
        } else {
            result4 = "0" + Integer.toHexString(ib);
        }
        // Unlike the int version, the value stays unsigned: FF FF FF FF gives 4294967295.
        return Long.parseLong(result1 + result2 + result3 + result4,16);
    }
    /**
     * 把16进制字符串转换成字节数组
     * @param hexString
     * @return byte[]
     */
    public static byte[] hexString2Bytes(String hexString) {
        byte[] bytes = null;
        // Null, empty or odd-length input returns null, and callers such as generalPackage index
        // the result directly. Upper-casing first lets lowercase digits match.
        if (hexString != null && !hexString.equals("") && hexString.length() % 2 == 0) {
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i *2;
                // Example: "12AB" gives {0x12, (byte)0xAB}. A character outside 0-9 and A-F maps
                // to -1 from indexOf.
                int bit = (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
                bytes[i] = (byte) bit;
            }
        }
        return bytes;
    }
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    /**
     * For n data bytes the frame is n + 13 bytes long: two 0xFD bytes, six bytes from the first
     * twelve hex digits of iccid, the first byte of command, a length pair, the data, an XOR
     * checksum and 0x0D. iccid needs at least twelve characters and command an even number of hex
     * digits, at least two, or substring or the null from hexString2Bytes throws.
     */
    public static byte[] generalPackage(byte[] data,String iccid ,String command) throws UnsupportedEncodingException {
        byte[] res = new byte[data.length + 13];
        res[0] = (byte)0xfd;
        res[1] = (byte)0xfd;
        // The log parses iccid pairs 2 to 12 as hex, the same way the frame bytes are built.
        Log.d("=============", "generalPackage: " + iccid + "|||||"  +
                hexString2Bytes(iccid.substring(0,2))[0] + "|" +
                (byte) (Integer.valueOf(iccid.substring(2,4),16) & 0xFF) + "|" +
                (byte) (Integer.valueOf(iccid.substring(4,6),16) & 0xFF) + "|" +
                (byte) (Integer.valueOf(iccid.substring(6,8),16) & 0xFF) + "|" +
                (byte) (Integer.valueOf(iccid.substring(8,10),16) & 0xFF) + "|" +
                (byte) (Integer.valueOf(iccid.substring(10,12),16) & 0xFF));
        res[2] = hexString2Bytes(iccid.substring(0,2))[0];
        res[3] = hexString2Bytes(iccid.substring(2,4))[0];
        res[4] = hexString2Bytes(iccid.substring(4,6))[0];
        res[5] = hexString2Bytes(iccid.substring(6,8))[0];
        res[6] = hexString2Bytes(iccid.substring(8,10))[0];
        res[7] = hexString2Bytes(iccid.substring(10,12))[0];
        res[8] = hexString2Bytes(command)[0];
        // The high length byte is always 0 here and the low byte is n % 256, so 300 data bytes are
        // labelled 0 and 44.
        res[9] = (byte) ((0 / 256) & 0xFF);
        res[10] = (byte) ((data.length % 256) & 0xFF);
        for(int i=0; i<data.length; i++) {
            res[i + 11] = (byte) data[i];
        }
        // The checksum covers every byte from index 0 up to just before itself, so it must be
        // written after the data; with 3 data bytes it XORs indices 0 to 13 into index 14.
        res[res.length-2] = (byte) getXorValue(res, 0, res.length - 2);
        res[res.length-1] = 0xd;
        Log.d("=============", "generalPackage: " + FormatUtil.toHexString(res));
        return res;
    }
    public static byte[] generalPackage2(byte[] data,String iccid ,String command) throws UnsupportedEncodingException {
        byte[] res = new byte[data.length + 13];
        res[0] = (byte)0xfd;
        res[1] = (byte)0xfd;
        Log.d("=============", "generalPackage: " + iccid + "|||||"  +
                hexString2Bytes(iccid.substring(0,2))[0] + "|" +
                (byte) (Integer.valueOf(iccid.substring(2,4),16) & 0xFF) + "|" +
                (byte) (Integer.valueOf(iccid.substring(4,6),16) & 0xFF) + "|" +
                (byte) (Integer.valueOf(iccid.substring(6,8),16) & 0xFF) + "|" +
                (byte) (Integer.valueOf(iccid.substring(8,10),16) & 0xFF) + "|" +
                (byte) (Integer.valueOf(iccid.substring(10,12),16) & 0xFF));
        res[2] = hexString2Bytes(iccid.substring(0,2))[0];
        res[3] = hexString2Bytes(iccid.substring(2,4))[0];
        res[4] = hexString2Bytes(iccid.substring(4,6))[0];
        res[5] = hexString2Bytes(iccid.substring(6,8))[0];
        res[6] = hexString2Bytes(iccid.substring(8,10))[0];
        res[7] = hexString2Bytes(iccid.substring(10,12))[0];
        res[8] = hexString2Bytes(command)[0];
        // Unlike generalPackage, the high byte carries n / 256, so 300 data bytes give 1 and 44.
        res[9] = (byte) (((data.length/256) & 0xFF));
        res[10] = (byte) (((data.length%256) & 0xFF));
        for(int i=0; i<data.length; i++) {
            res[i + 11] = (byte) data[i];
        }
        res[res.length-2] = (byte) getXorValue(res, 0, res.length - 2);
        res[res.length-1] = 0xd;
        Log.d("=============", "generalPackage: " + FormatUtil.toHexString(res));
        return res;
    }
    /**
     * 字符串转换成十六进制字符串
     * @param str 需要转换的字符串
     * @return  转换后的字符串
     */
    public static String str2HexStr(String str)
    {

        // getBytes uses the platform default charset, so non-ASCII text gives charset-dependent
        // bytes; ASCII "AB" gives "41 42".
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++)
        {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }
    /**
     * 异或校位
     * @param buff 数据
     * @param offset 相对于buffer的起始偏移量
     * @param count 参与计算的字节数
     * @return  校位值
     */
    private static byte getXorValue(byte[] buff,int offset,int count) {
        // buff[offset] is read before the loop, so even a count of 0 uses one byte; FD FD gives
        // 0x00.
        int xorValue = buff[offset] & 0x0ff;
        for(int i=1; i<count; i++) {
            xorValue ^= (buff[offset + i] & 0x0ff);
        }
        return (byte) (xorValue & 0xFF);
    }



}
