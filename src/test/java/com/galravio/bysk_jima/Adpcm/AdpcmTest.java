package com.galravio.bysk_jima.Adpcm;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * IMA ADPCM 解码: 期望值按 IMA 步长表手算 (差值 = step/8 + 各位对应的 step, step/2, step/4)
 */
public class AdpcmTest {

    private static short[] samples(byte[] pcm, int bytes) {
        short[] s = new short[bytes / 2];
        for (int i = 0; i < s.length; i++) {
            // Little-endian: the low byte is masked to stop sign extension, and the high byte
            // keeps its sign so negative samples come out right.
            s[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        return s;
    }

    @Before
    public void resetStream() throws Exception {
        // 解码状态是静态的 (一次一路流), 每个用例从预测值 0 / 索引 0 开始
        for (String name : new String[]{"predictor", "index"}) {
            Field f = Adpcm.class.getDeclaredField(name);
            f.setAccessible(true);
            // The fields are static, hence the null receiver.
            f.setInt(null, 0);
        }
    }

    @Test
    public void decodesLowNibbleFirstAndKeepsStateAcrossCalls() {
        byte[] out = new byte[1280];
        // 0x77: 7 @step 7 -> 0+7+3+1 = 11; 7 @step 16 -> 2+16+8+4 = 30 -> 41
        // 0x3F: F @step 34 -> -(4+34+17+8) -> -22; 3 @step 73 -> 9+36+18 -> 41
        assertEquals(8, Adpcm.decoder(new byte[]{0x77, 0x3F}, 0, 2, out));
        assertArrayEquals(new short[]{11, 41, -22, 41}, samples(out, 8));
        // 下一帧接着上一帧: 8 @step 66 (索引 23) -> -8 -> 33; 0 @step 60 -> +7 -> 40
        assertEquals(4, Adpcm.decoder(new byte[]{0x00, 0x08}, 1, 1, out));
        assertArrayEquals(new short[]{33, 40}, samples(out, 4));
    }

    @Test
    public void clampsToSixteenBits() {
        byte[] in = new byte[300];
        byte[] out = new byte[1280];
        Arrays.fill(in, (byte) 0x77);
        assertEquals(1200, Adpcm.decoder(in, 0, in.length, out));
        // 300 bytes give 600 samples and 1200 bytes; by the last sample the repeated maximal codes
        // have hit the clamp.
        assertEquals(32767, samples(out, 1200)[599]);
        Arrays.fill(in, (byte) 0xFF);
        Adpcm.decoder(in, 0, in.length, out);
        assertEquals(-32768, samples(out, 1200)[599]);
    }
}
