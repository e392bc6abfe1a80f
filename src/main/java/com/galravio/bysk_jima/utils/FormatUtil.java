/*
 * Converts between bytes, hex strings, binary strings and numbers, and builds framed device
 * packets. The byteToInt and byteToLong methods format each byte as two hex digits, join them
 * first byte highest and parse the result. intToSmallHex and intToSmallBytes go the other way,
 * lowest byte first. generalPackage and generalPackage2 lay out two 0xFD lead bytes, six serial
 * bytes from a hex sn, a one-byte opcode, a two-byte length, the data, an XOR checksum from
 * getXorValue and a closing 0x0D. They rely on hexString2Bytes and charToByte for hex parsing.
 */
package com.galravio.bysk_jima.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FormatUtil {
    /**
     * 把字节数组转为16进制字符串
     */
    public static String toHexString(byte[] b) {
        // Each byte becomes two lowercase hex digits and a space, e.g. {0x0A, (byte) 0xFF} gives
        // "0a ff "; an empty array gives "".
        StringBuilder sb = new StringBuilder();
        int tem;
        for (int i = 0; i < b.length; i++) {
            tem = b[i] & 0xff;
            if (tem > 0xf) {
                sb.append(Integer.toHexString(tem) + " ");
            } else {
                sb.append("0" + Integer.toHexString(tem) + " ");
            }
        }

        return sb.toString();
    }

    /**
     * 把十进制数转换成十六进制，之后再把十六进制转成四个数的数组 小端排序
     */
    public static int[] intToSmallHex(int source, int length) {
        // Example: source 0x1234 with length 4 pads to "00001234", and the loop reads pairs from
        // the right, giving {0x34, 0x12, 0, 0}. The array size comes from the padded hex, so a
        // wider value yields more entries and a negative source gives at least four.
        String hex = Integer.toHexString(source);
        // 高位补零
        while (hex.length() < length * 2) {
            hex = "0" + hex;
        }
        int[] results = new int[hex.length() / 2];
        for (int i = 0; i < results.length; i++) {
            // 逆向存储
            results[i] = Integer.valueOf(hex.substring(results.length * 2 - i * 2 - 2,
                    results.length * 2 - i * 2), 16);
        }
        return results;
    }

    /**
     * 把十进制数转换成十六进制，之后再把十六进制转成四个数的数组 小端排序
     */
    public static byte[] intToSmallBytes(int source, int length) {
        String hex = Integer.toHexString(source);
        // 高位补零
        while (hex.length() < length * 2) {
            hex = "0" + hex;
        }
        // Same as intToSmallHex but stored as bytes, so pair values above 0x7F become negative,
        // e.g. 0xFF becomes -1.
        byte[] results = new byte[hex.length() / 2];
        for (int i = 0; i < results.length; i++) {
            // 逆向存储
            int result = Integer.valueOf(hex.substring(results.length * 2 - i * 2 - 2,
                    results.length * 2 - i * 2), 16) & 0xff;
            results[i] = (byte) result;
        }
        return results;
    }

    /**
     * 10进制转换成二进制
     */
    public static String decToBinary(int paramInt) {
        String bina = null;
        // Remainders of repeated division by 2 are collected lowest bit first and read back in
        // reverse, then left-padded to eight digits. Example: 5 gives remainders 1, 0, 1, so "101"
        // and then "00000101"; values above 255 give more than eight digits.
        if (paramInt != 0) {
            List<Integer> list = new ArrayList<Integer>();
            while (paramInt != 0) {
                int i = paramInt % 2;
                paramInt = paramInt / 2;
                list.add(i);
            }
            if (list != null) {
                bina = "" + String.valueOf(list.get(list.size() - 1));
                for (int j = list.size() - 2; j >= 0; j--) {
                    bina += String.valueOf(list.get(j));
                }
            }
            while (bina.length() < 8) {
                bina = "0" + bina;
            }
        } else {
            bina = "00000000";
        }
        return bina;
    }


    /**
     * 二进制转化为10进制
     */
    public static double binToDecimal(String s) {
        // Each character is parsed as a decimal digit, so a non-digit throws
        // NumberFormatException; only a 1 adds 2 to the power of its distance from the right end.
        // Example: "0101" has l = 3, so positions 1 and 3 add 4 and 1, giving 5.0.
        char[] chars = s.toCharArray();
        List<Integer> list = new ArrayList<>();
        for (char a : chars) {
            list.add(Integer.parseInt(a + ""));
        }
        int l = list.size() - 1;
        double result = 0;
        for (int i = 0; i < list.size(); i++) {
            double num = 0;
            if (list.get(i) == 1) {
                num = Math.pow(2, l - i);
            }
            result += num;
        }
        return result;
    }

    /**
     * 单字节转换为int
     */
    public static int byteToInt(byte b) {
        // Yields the unsigned value 0 to 255, e.g. (byte) 0xF0 gives 240.
        int a = b & 0xff;
        int number = 0;
        String result = "";
        if (a > 0xf) {
            result = Integer.toHexString(a);
        } else {
            result += ("0" + Integer.toHexString(a));
        }
        number = Integer.parseInt(result, 16);
        return number;
    }

    /**
     * 字节转换为int
     */
    public static int byteToInt(byte b, byte b1) {
        // The first byte is the high byte: (0x01, 0x02) makes "0102", which is 258.
        int a = b & 0xff;
        int number = 0;
        String result = "";
        if (a > 0xf) {
            result = Integer.toHexString(a);
        } else {
            result += ("0" + Integer.toHexString(a));
        }
        int c = b1 & 0xff;
        if (c > 0xf) {
            result += Integer.toHexString(c);
        } else {
            result += ("0" + Integer.toHexString(c));
        }
        number = Integer.parseInt(result, 16);
        return number;
    }

    /**
     * 字节转换为Long
     */
    public static long byteToLong(byte[] bytes) {
        int a;
        long number = 0;
        String result = "";
        // An empty array leaves an empty string, and Long.parseLong then throws
        // NumberFormatException, as it also does when the digits exceed a signed long, e.g. eight
        // bytes starting at 0x80 or above.
        for (int i = 0; i < bytes.length; i++) {
            a = bytes[i] & 0xff;
            if (a > 0xf) {
                result += Integer.toHexString(a);
            } else {
                result += ("0" + Integer.toHexString(a));
            }
        }
        number = Long.parseLong(result, 16);
        return number;
    }

    /**
     * 普通四字节转换为int
     */
    public static int byteToInt(byte b, byte b1, byte b2, byte b3) {
        int a = b & 0xff;
        int number = 0;
        String result = "";
        if (a > 0xf) {
            result = Integer.toHexString(a);
        } else {
            result += ("0" + Integer.toHexString(a));
        }
        int c = b1 & 0xff;
        if (c > 0xf) {
            result += Integer.toHexString(c);
        } else {
            result += ("0" + Integer.toHexString(c));
        }
        int d = b2 & 0xff;
        if (d > 0xf) {
            result += Integer.toHexString(d);
        } else {
            result += ("0" + Integer.toHexString(d));
        }
        int f = b3 & 0xff;
        if (f > 0xf) {
            result += Integer.toHexString(f);
        } else {
            result += ("0" + Integer.toHexString(f));
        }
        // Parsing as long accepts values above Integer.MAX_VALUE, and the cast keeps their low 32
        // bits, so four 0xFF bytes give -1.
        number = (int) Long.parseLong(result, 16);
        return number;
    }

    /**
     * 普通四字节转换为long
     */
    public static long byteToLong(byte b, byte b1, byte b2, byte b3) {
        int a = b & 0xff;
        long number = 0;
        String result = "";
        if (a > 0xf) {
            result = Integer.toHexString(a);
        } else {
            result += ("0" + Integer.toHexString(a));
        }
        int c = b1 & 0xff;
        if (c > 0xf) {
            result += Integer.toHexString(c);
        } else {
            result += ("0" + Integer.toHexString(c));
        }
        int d = b2 & 0xff;
        if (d > 0xf) {
            result += Integer.toHexString(d);
        } else {
            result += ("0" + Integer.toHexString(d));
        }
        int f = b3 & 0xff;
        if (f > 0xf) {
            result += Integer.toHexString(f);
        } else {
            result += ("0" + Integer.toHexString(f));
        }
        // Four bytes fit a long, so the result is unsigned, from 0 to 4294967295 for four 0xFF
        // bytes.
        number = Long.parseLong(result, 16);
        return number;
    }

    /**
     * 将一个十六进制字符串转为字节数组
     */
    public static byte[] hexString2Bytes(String src) {
        byte[] ret = null;
        // Null, empty or odd-length input returns null instead of throwing.
        if (src == null || src.equals("") || src.length() % 2 != 0) {
            return ret;
        }

        // Upper-casing lets lowercase digits match the table in charToByte.
        src = src.toUpperCase();

        ret = new byte[src.length() / 2];
        char[] tmp = src.toCharArray();
        for (int i = 0; i < ret.length; i++) {
            // Each pair is high nibble then low nibble, e.g. "1A" gives 1 << 4 | 10 = 26.
            ret[i] = (byte) (charToByte(tmp[i * 2]) << 4 | charToByte(tmp[i * 2 + 1]));
        }
        return ret;
    }

    /**
     * 十六进制字符转为对应数值
     */
    private static byte charToByte(char c) {
        // indexOf gives the digit's value 0 to 15, or -1 for a character outside the table.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 拼出通用数据包（引导码，sn，操作码，数据长度，数据，校验，结束符）
     */
    public static byte[] generalPackage(byte[] userData, String sn, String optCode) throws UnsupportedEncodingException {
        // Thirteen fixed bytes wrap the data (2 lead, 6 serial, 1 opcode, 2 length, 1 checksum, 1
        // end), so 4 data bytes make a 17-byte packet.
        byte[] result = new byte[13 + userData.length];
        // 引导码
        result[0] = (byte) 0xfd;
        result[1] = (byte) 0xfd;
        // 16进制的sn转为二进制码
        Log.d("=============", "generalPackage: " + sn + "|||||" + hexString2Bytes(sn.substring(0, 2))[0]+
                "|"+ (byte) (Integer.valueOf(sn.substring(2, 4), 16) & 0xff) +
                "|"+ (byte) (Integer.valueOf(sn.substring(4, 6), 16) & 0xff) +
                "|"+ (byte) (Integer.valueOf(sn.substring(6, 8), 16) & 0xff) +
                "|"+ (byte) (Integer.valueOf(sn.substring(8, 10), 16) & 0xff) +
                "|"+ (byte) (Integer.valueOf(sn.substring(10, 12), 16) & 0xff)  );
        // sn needs at least 12 hex characters, or the log call above already throws
        // StringIndexOutOfBoundsException, and each pair is converted on its own. optCode must be
        // non-empty even-length hex, or hexString2Bytes returns null and indexing it throws
        // NullPointerException.
        result[2] = hexString2Bytes(sn.substring(0, 2))[0];
        result[3] = hexString2Bytes(sn.substring(2, 4))[0];
        result[4] = hexString2Bytes(sn.substring(4, 6))[0];
        result[5] = hexString2Bytes(sn.substring(6, 8))[0];
        result[6] = hexString2Bytes(sn.substring(8, 10))[0];
        result[7] = hexString2Bytes(sn.substring(10, 12))[0];
        // 一字节操作码
        result[8] = hexString2Bytes(optCode)[0];
        // 两字节数据长度
        result[9] = (byte) 0x00;
        // The high length byte is always 0 and only the low byte of the length is written, so this
        // frame carries lengths up to 255; generalPackage2 writes both bytes.
        result[10] = (byte) (userData.length & 0xff);
        // 载入数据
        for (int i = 0; i < userData.length; i++) {
            // Data fills index 11 up to length - 3, leaving the last two slots for the checksum
            // and end byte.
            result[11 + i] = userData[i];
        }
        // 倒数第二个字节为标准异或校验，从引导符二字节到校验字节前的异或值
        result[result.length - 2] = getXorValue(result, 0, result.length - 2);
        // 最后一个字节为数据包结束字节（0Dh）
        result[result.length - 1] = (byte) 0x0d;
        Log.d("=============", "generalPackage: " + toHexString(result));
        return result;
    }

    /**
     * 拼出通用数据包（引导码，sn，操作码，数据长度，数据，校验，结束符），长数据包
     */
    public static byte[] generalPackage2(byte[] userData, String sn, String optCode) throws UnsupportedEncodingException {
        // Same layout as generalPackage; only the length field differs.
        byte[] result = new byte[13 + userData.length];
        // 引导码
        result[0] = (byte) 0xfd;
        result[1] = (byte) 0xfd;
        // 16进制的sn转为二进制码
        Log.d("=============", "generalPackage: " + sn + "|||||" + hexString2Bytes(sn.substring(0, 2))[0]+
                "|"+ (byte) (Integer.valueOf(sn.substring(2, 4), 16) & 0xff) +
                "|"+ (byte) (Integer.valueOf(sn.substring(4, 6), 16) & 0xff) +
                "|"+ (byte) (Integer.valueOf(sn.substring(6, 8), 16) & 0xff) +
                "|"+ (byte) (Integer.valueOf(sn.substring(8, 10), 16) & 0xff) +
                "|"+ (byte) (Integer.valueOf(sn.substring(10, 12), 16) & 0xff)  );
        result[2] = hexString2Bytes(sn.substring(0, 2))[0];
        result[3] = hexString2Bytes(sn.substring(2, 4))[0];
        result[4] = hexString2Bytes(sn.substring(4, 6))[0];
        result[5] = hexString2Bytes(sn.substring(6, 8))[0];
        result[6] = hexString2Bytes(sn.substring(8, 10))[0];
        result[7] = hexString2Bytes(sn.substring(10, 12))[0];
        // 一字节操作码
        result[8] = hexString2Bytes(optCode)[0];
        // 两字节数据长度
        result[9] = (byte) (userData.length / 256 & 0xff);
        // The length is big-endian: 300 data bytes give 0x01 and 0x2C (256 + 44), and lengths over
        // 65535 keep only their low 16 bits.
        result[10] = (byte) (userData.length % 256 & 0xff);
        // 载入数据
        for (int i = 0; i < userData.length; i++) {
            result[11 + i] = userData[i];
        }
        // 倒数第二个字节为标准异或校验，从引导符二字节到校验字节前的异或值
        result[result.length - 2] = getXorValue(result, 0, result.length - 2);
        // 最后一个字节为数据包结束字节（0Dh）
        result[result.length - 1] = (byte) 0x0d;
        Log.d("=============", "generalPackage: " + toHexString(result));
        return result;
    }

    /**
     * 把字符串转为16进制字符串
     */
    public static String str2HexStr(String str) {
        // Encodes with the platform default charset, writes two uppercase hex digits per byte with
        // spaces between, and trims the trailing space, e.g. "AB" gives "41 42".
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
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
     * 求出数据包的标准异或校验
     *
     * @param buff     数据包
     * @param offset   偏移
     * @param userData 参与校验的字节数
     */
    private static byte getXorValue(byte[] buff, int offset, int userData) {
        // The third argument is a count, not an end index: the result starts as buff[offset] and
        // XORs in the next count - 1 bytes. In a packet the two 0xFD lead bytes cancel to 0, so
        // the checksum equals the XOR of the serial, opcode, length and data bytes.
        byte xorValue = buff[offset];
        // 异或
        for (int i = 1; i < userData; i++) {
            xorValue = (byte) ((buff[offset + i] & 0xff) ^ (xorValue & 0xff));
            xorValue = (byte) (xorValue & 0xff);
        }
        return xorValue;
    }
}
