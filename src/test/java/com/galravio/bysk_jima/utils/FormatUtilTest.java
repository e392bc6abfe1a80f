/*
 * Each packaging test builds a packet with FormatUtil and checks it byte by byte, using xor to
 * recompute the checksum locally. The last test pins the readers to big-endian order, with single
 * bytes read as unsigned.
 */
package com.galravio.bysk_jima.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * 对讲请求与语音帧的组包, 以及媒体包头里大端整数的读取
 */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilTest {

    /**
     * XORs bytes 0 to end - 1. The tests pass p.length - 2, which covers everything before the
     * checksum byte.
     */
    private static byte xor(byte[] b, int end) {
        byte x = 0;
        for (int i = 0; i < end; i++) {
            x ^= b[i];
        }
        return x;
    }

    @Test
    public void generalPackageFramesTheDataWithSnOpCodeLengthCheckAndEnd() throws Exception {
        byte[] data = "/v3/realMediaReq.do?device=13800138000".getBytes("utf-8");
        byte[] p = FormatUtil.generalPackage(data, "013800138000", "01");

        // 13 bytes of framing: 2 start bytes, 6 serial bytes, 1 operation code, 2 length bytes,
        // the checksum and the end byte.
        assertEquals(13 + data.length, p.length);
        // The 12-digit serial packs two digits per byte, so 013800138000 becomes 01 38 00 13 80
        // 00. The 38-byte data fits in the low length byte, so the high byte is 0.
        assertArrayEquals(new byte[]{(byte) 0xfd, (byte) 0xfd, 0x01, 0x38, 0x00, 0x13, (byte) 0x80, 0x00, 0x01, 0x00, (byte) data.length},
                Arrays.copyOfRange(p, 0, 11));
        assertArrayEquals(data, Arrays.copyOfRange(p, 11, 11 + data.length));
        assertEquals(xor(p, p.length - 2), p[p.length - 2]);
        assertEquals(0x0d, p[p.length - 1]);
    }

    @Test
    public void generalPackage2CarriesATwoByteLengthForLongVoiceFrames() throws Exception {
        byte[] voice = new byte[640];
        voice[0] = 0x55;
        byte[] p = FormatUtil.generalPackage2(voice, "013800138000", "02");

        assertEquals(0x02, p[8]);
        // 640 is 0x0280, so both length bytes are needed: 02 and then 80.
        assertEquals(640, ((p[9] & 0xff) << 8) | (p[10] & 0xff));
        assertEquals(0x55, p[11]);
        assertEquals(xor(p, p.length - 2), p[p.length - 2]);
        assertEquals(0x0d, p[p.length - 1]);
    }

    @Test
    public void byteReadersAreBigEndianAndUnsigned() {
        assertEquals(0x0102a3f4, FormatUtil.byteToInt((byte) 0x01, (byte) 0x02, (byte) 0xa3, (byte) 0xf4));
        // A single byte 0x80 reads as 128, not -128.
        assertEquals(0x80, FormatUtil.byteToInt((byte) 0x80));
        assertEquals(0x80000001, FormatUtil.byteToInt((byte) 0x80, (byte) 0, (byte) 0, (byte) 0x01));   //最高位置1: 负数, 解析按坏长度丢弃
        // The long reader keeps 0xfffffffe positive (4294967294), where the int reader would turn
        // it negative.
        assertEquals(0xfffffffeL, FormatUtil.byteToLong((byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe));
        assertEquals(1700000000123L, FormatUtil.byteToLong(new byte[]{0, 0, 0x01, (byte) 0x8b, (byte) 0xcf, (byte) 0xe5, 0x68, 0x7b}));
    }
}
