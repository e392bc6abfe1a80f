/*
 * Converts between ints, bytes, hex strings and binary strings, and frames command packets. Most
 * conversions go through two-digit hex strings: each byte is masked to 0..255, written as two hex
 * digits and parsed back. generalPackage and generalPackage2 build a frame from two 0xFD header
 * bytes, six SIM bytes parsed from hex, a command byte, a two-byte length field, the data, an XOR
 * checksum from getXorValue and a 0x0D terminator. Both use hexString2Bytes for every hex field
 * and differ only in how they fill the length field.
 */
package com.galravio.bysk.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FormatUtil {

    /**
     * Writes lowercase two-digit hex for each byte, each followed by a space, the last one
     * included; e.g. {0x0A, (byte) 0xFF} gives "0a ff ".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int p = bytes[i] & 0xFF;
            if (p > 0x0F) {
                hex.append(Integer.toHexString(p) + " ");
            } else {
                hex.append("0" + Integer.toHexString(p) + " ");
            }
        }
        return hex.toString();
    }

    /**
     * 10进制底转换为16进制
     *
     * @param n   要转换的int
     * @param len 转换成多长的16进制（2的倍数）
     * @return 小端16进制
     */
    public static int[] intToSmallHex(int n, int len) {
        // Pads the hex to len bytes, then reads digit pairs from the right, so index 0 is the
        // least significant byte; e.g. n 0x1234 with len 4 gives "00001234" and {0x34, 0x12, 0,
        // 0}.
        String Hex = Integer.toHexString(n);//转换为16进制
        while (Hex.length() < len * 2) {
            Hex = "0" + Hex;//1字节有2个16进制数字，补足位数，不足，前面用0补充
        }
        // The array length follows the padded string, so a negative n, which is written as eight
        // digits, yields four entries even when len is smaller.
        int[] smallHexs = new int[Hex.length() / 2];
        for (int i = 0; i < smallHexs.length; i++) {
            smallHexs[i] = Integer.valueOf(Hex.substring(smallHexs.length * 2 - i * 2 - 2, smallHexs.length * 2 - i * 2), 16);
        }
        return smallHexs;
    }

    /**
     * int转小端bytes
     *
     * @param len 转换成多长的16进制（2的倍数）
     */
    public static byte[] intToSmallBytes(int n, int len) {
        // Uses the same little-endian layout as intToSmallHex but stores bytes, so values above
        // 0x7F read back negative unless masked.
        String Hex = Integer.toHexString(n);//转换为16进制
        while (Hex.length() < len * 2) {
            Hex = "0" + Hex;//1字节有2个16进制数字，补足位数，不足，前面用0补充
        }
        byte[] smallBytes = new byte[Hex.length() / 2];
        for (int i = 0; i < smallBytes.length; i++) {
            int temp = Integer.valueOf(Hex.substring(smallBytes.length * 2 - i * 2 - 2, smallBytes.length * 2 - i * 2), 16) & 0xFF;
            smallBytes[i] = (byte) temp;
        }
        return smallBytes;
    }

    /**
     * 将十进制转换为二进制整数返回String
     */
    public static String decToBinary(final int num) {
        // Zero needs its own case because the loop below would leave the list empty.
        if (0 == num) {
            return "00000000";
        }
        String result = null;
        int n = num;
        List<Integer> l = new ArrayList<Integer>();

        //将整型数除二取余数得本位符位，添入List中
        while (n != 0) {
            l.add(n % 2);
            n = n / 2;
        }
        if (l != null) {
            // Remainders come out lowest bit first, e.g. 5 gives [1, 0, 1], so the string is built
            // from the last entry backwards.
            result = String.valueOf(l.get(l.size() - 1));
            for (int j = l.size() - 2; j >= 0; j--) {
                result = result + String.valueOf(l.get(j));
            }
        }
        //不足8位时前面补0
        while (result.length() < 8){
            result = "0"+result;
        }
        // e.g. 5 ends as "00000101", while 300 keeps all nine digits, "100101100".
        return result;
    }



    /**
     * 将二进制转换为十进制
     *
     * @param lStr  2进制字串
     * @return 十进制数
     */
    public static double binToDecimal(final String lStr) {
        // Each character is parsed as a decimal digit, so a non-digit throws NumberFormatException
        // and an empty string returns 0.0.
        char[] l = lStr.toCharArray();
        List<Integer> l1 = new ArrayList<Integer>();
        for (char anL : l) {
            l1.add(Integer.parseInt("" + anL));
        }
        double num = 0;
        int p = l1.size() - 1;
        for (int i1 = 0; i1 < l1.size(); i1++) {
            // Only digits equal to 1 add their place value 2^(p - i1); e.g. "0101" adds 4 and 1 to
            // give 5.0.
            if (l1.get(i1) == 1) {
                num += Math.pow(2, p - i1);
            }
        }
        return num;
    }



    /**
     * 单个字节转换为int
     *
     * @param a 字节
     * @return int值
     */
    public static int byteToInt(byte a) {
        String resultA;
        // Masking with 0xFF makes the result unsigned, e.g. (byte) 0xF0 gives 240, not -16; the
        // hex round trip leaves the value unchanged.
        int p = a & 0xFF;

        if (p > 0x0F) {
            resultA = Integer.toHexString(p);//转成16进制数
        } else {
            resultA = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }

        return Integer.parseInt(resultA, 16);
    }

    /**
     * 两个字节按大端转换为int
     *
     * @param a 高位
     * @param b 低位
     * @return int值
     */
    public static int byteToInt(final byte a, final byte b) {
        String resultA,resultB;
        int p = a & 0xFF;

        if (p > 0x0F) {
            resultA = Integer.toHexString(p);//转成16进制数
        } else {
            resultA = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }
        p = b & 0xFF;

        if (p > 0x0F) {
            resultB = Integer.toHexString(p);//转成16进制数
        } else {
            resultB = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }

        // Joining the high digits before the low ones gives a * 256 + b, e.g. 0x01 and 0x02 give
        // 258.
        return Integer.parseInt(resultA + resultB, 16);
    }

    /**
     * 字节数组按大端转换为long
     *
     * @param bytes 字节数组
     * @return 长整型
     */
    public static long byteToLong(byte[] bytes) {
        // Reads the whole array big-endian; an empty array makes parseLong fail on "", and a value
        // that does not fit a signed long, such as eight bytes with the top bit set, also throws
        // NumberFormatException.
        String results = "";
        for (byte b : bytes) {
            int p = b & 0xFF;
            if (p > 0x0F) {
                results += Integer.toHexString(p);//转成16进制数
            } else {
                results += "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
            }
        }
        return Long.parseLong(results, 16);
    }

    /**
     * 四个字节按大端转换为int
     *  byteToInt(b[0],b[1],b[2],b[3])
     */
    public static int byteToInt(byte a, byte b, byte c, byte d) {
        // The digits are parsed as a long and then cast, so eight digits above 0x7FFFFFFF wrap
        // instead of throwing, e.g. 0x80 0x00 0x00 0x01 gives -2147483647.
        String resultA, resultB, resultC, resultD;
        int p = a & 0xFF;

        if (p > 0x0F) {
            resultA = Integer.toHexString(p);//转成16进制数
        } else {
            resultA = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }
        p = b & 0xFF;

        if (p > 0x0F) {
            resultB = Integer.toHexString(p);//转成16进制数
        } else {
            resultB = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }
        p = c & 0xFF;

        if (p > 0x0F) {
            resultC = Integer.toHexString(p);//转成16进制数
        } else {
            resultC = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }
        p = d & 0xFF;

        if (p > 0x0F) {
            resultD = Integer.toHexString(p);//转成16进制数
        } else {
            resultD = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }

        // A leading byte of 0x80 or above gives a negative value, which callers treat as bad data.
        return (int) Long.parseLong(resultA + resultB + resultC + resultD, 16);
    }

    /**
     * Reads the same four bytes big-endian but keeps the value unsigned in a long, giving 0 to
     * 4294967295.
     */
    public static long byteToLong(byte a, byte b, byte c, byte d) {
        String resultA, resultB, resultC, resultD;
        int p = a & 0xFF;

        if (p > 0x0F) {
            resultA = Integer.toHexString(p);//转成16进制数
        } else {
            resultA = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }
        p = b & 0xFF;

        if (p > 0x0F) {
            resultB = Integer.toHexString(p);//转成16进制数
        } else {
            resultB = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }
        p = c & 0xFF;

        if (p > 0x0F) {
            resultC = Integer.toHexString(p);//转成16进制数
        } else {
            resultC = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }
        p = d & 0xFF;

        if (p > 0x0F) {
            resultD = Integer.toHexString(p);//转成16进制数
        } else {
            resultD = "0" + Integer.toHexString(p);//小于16时只有1位，前面补0
        }

        return Long.parseLong(resultA + resultB + resultC + resultD, 16);
    }


    /**
     * hex字符串转byte数组
     */
    public static byte[] hexString2Bytes(String hex) {

        byte[] b = null;
        // Null, empty or odd-length input returns null; upper-casing lets lowercase digits match
        // the table in charToByte.
        if((hex == null) || (hex.equals("")) || ((hex.length()%2)!= 0))
            return b;
        else
            hex = hex.toUpperCase();

        int len = hex.length() / 2;
        b = new byte[len];
        char[] hc = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int p = 2 * i;
            // The first digit is shifted into the top nibble, e.g. "AF" gives 10 << 4 | 15 = 0xAF.
            b[i] = (byte) (charToByte(hc[p]) << 4 | charToByte(hc[p + 1]));
        }
        return b;


    }
    /**
     * Returns the index of c in the uppercase digit table, or -1 for any other character.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }



    /**
     * 通用组包，数据长度占一个字节
     */
    public static byte[] generalPackage(byte[] data,String sim,String cmd) throws UnsupportedEncodingException{

        // The 13 fixed bytes around the data are 2 header, 6 SIM, 1 command, 2 length, 1 checksum
        // and 1 terminator.
        byte[] pack = new byte[13+data.length];
        pack[0] = (byte) 0xFD;
        pack[1] = (byte) 0xFD;

        // The logged SIM bytes are parsed as hex, the same way the packet bytes are built.
        Log.d("=============", "generalPackage: "+sim+"|||||"+hexString2Bytes(sim.substring(0,2))[0]
                +"|"+(byte)(Integer.valueOf(sim.substring(2,4),16)&0xFF)
                +"|"+(byte)(Integer.valueOf(sim.substring(4,6),16)&0xFF)
                +"|"+(byte)(Integer.valueOf(sim.substring(6,8),16)&0xFF)
                +"|"+(byte)(Integer.valueOf(sim.substring(8,10),16)&0xFF)
                +"|"+(byte)(Integer.valueOf(sim.substring(10,12),16)&0xFF));
        // sim must hold at least 12 hex characters, one pair per byte; a shorter string already
        // throws StringIndexOutOfBoundsException in the log call above.
        pack[2] = hexString2Bytes(sim.substring(0,2))[0]; //SIM
        pack[3] = hexString2Bytes(sim.substring(2,4))[0];
        pack[4] = hexString2Bytes(sim.substring(4,6))[0];
        pack[5] = hexString2Bytes(sim.substring(6,8))[0];
        pack[6] = hexString2Bytes(sim.substring(8,10))[0];
        pack[7] = hexString2Bytes(sim.substring(10,12))[0];
        // Only the first byte of cmd is used; an empty or odd-length cmd makes hexString2Bytes
        // return null, and this line then throws NullPointerException.
        pack[8] = hexString2Bytes(cmd)[0]; //控制指令
        pack[9] = 0;//指令长度
        // This is a single length byte, so only the low 8 bits of data.length remain, e.g. 300 is
        // written as 44; longer data needs generalPackage2.
        pack[10] =(byte)(data.length&0xFF);
        for(int i = 0;i<data.length;i++){//后面数据
            pack[11+i] = data[i];
        }
        // The checksum covers every byte before it, the header included, so it is computed only
        // after all fields are filled.
        pack[pack.length-2] = getXorValue(pack,0,pack.length-2);//校验码
        pack[pack.length-1] = 0x0D; //结束标志位0x0D
        Log.d("=============", "generalPackage: "+toHexString(pack));
        return pack;
    }

    /**
     * 通用组包，数据长度占两个字节
     */
    public static byte[] generalPackage2(byte[] data,String sim,String cmd) throws UnsupportedEncodingException{

        byte[] pack = new byte[13+data.length];
        pack[0] = (byte) 0xFD;
        pack[1] = (byte) 0xFD;

        Log.d("=============", "generalPackage: "+sim+"|||||"+hexString2Bytes(sim.substring(0,2))[0]
                +"|"+(byte)(Integer.valueOf(sim.substring(2,4),16)&0xFF)
                +"|"+(byte)(Integer.valueOf(sim.substring(4,6),16)&0xFF)
                +"|"+(byte)(Integer.valueOf(sim.substring(6,8),16)&0xFF)
                +"|"+(byte)(Integer.valueOf(sim.substring(8,10),16)&0xFF)
                +"|"+(byte)(Integer.valueOf(sim.substring(10,12),16)&0xFF));
        pack[2] = hexString2Bytes(sim.substring(0,2))[0]; //SIM
        pack[3] = hexString2Bytes(sim.substring(2,4))[0];
        pack[4] = hexString2Bytes(sim.substring(4,6))[0];
        pack[5] = hexString2Bytes(sim.substring(6,8))[0];
        pack[6] = hexString2Bytes(sim.substring(8,10))[0];
        pack[7] = hexString2Bytes(sim.substring(10,12))[0];
        pack[8] = hexString2Bytes(cmd)[0]; //控制指令
        // The length is two bytes, big-endian, e.g. 300 becomes 0x01 then 0x2C.
        pack[9] = (byte)((data.length/256)&0xFF);//指令长度
        pack[10] =(byte)((data.length%256)&0xFF);
        for(int i = 0;i<data.length;i++){//后面数据
            pack[11+i] = data[i];
        }
        // As in generalPackage, the XOR covers bytes 0 through length - 3, after every field is in
        // place.
        pack[pack.length-2] = getXorValue(pack,0,pack.length-2);//校验码
        pack[pack.length-1] = 0x0D; //结束标志位0x0D
        Log.d("=============", "generalPackage: "+toHexString(pack));
        return pack;
    }

        /**
         * XORs len bytes starting at startIndex, masked to 0..255; len must be at least 1 because
         * the first byte is always read. e.g. the two 0xFD header bytes cancel to 0.
         */
        private static byte getXorValue(byte[] buff, int startIndex, int len) {
            int xor = buff[startIndex] & 0xFF;
            for (int i = 1; i < len; i++) {
                xor ^= buff[startIndex + i] & 0xFF;
            }
            return (byte) (xor & 0xFF);
        }


    public static String str2HexStr(String str)
    {

        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        // Uses the platform default charset, so a non-ASCII character can give more than one byte.
        byte[] bs = str.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++)
        {
            // Splits each byte into its high and low nibble as uppercase digits, e.g. "AB" gives
            // "41 42"; trim drops the final space.
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }


}
