/*
 * Checks the 32 kbit/s G.726 decoder against hand-worked values and a decoded tone. Each test
 * takes a state from g726_init and passes it to decoder with an input array, a byte offset and a
 * byte count. The decoder writes 16-bit little-endian samples into out and returns the number of
 * bytes written. Reusing one state object carries the adaptation from one call to the next.
 */
package com.galravio.bysk_jima.G726;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * G.726 32 kbit/s 解码: 期望值按标准的定点算法从复位状态 (YU=544, YL=34816, 系数为 0) 手算得到,
 * 输出为 SR << 2 的 16 位小端样本
 */
public class G726_32kTest {

    /**
     * The low byte is masked to 0..255 and the high byte keeps its sign through the shift, so the
     * bytes 0x80, 0xFF give -128.
     */
    private static short[] samples(byte[] pcm, int bytes) {
        short[] s = new short[bytes / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        return s;
    }

    @Test
    public void decodesCodesFromResetStateAndKeepsStateAcrossCalls() {
        // I=7: DQL = 425 + 544/4 = 561 -> DQ = (177 << 7) >> 10 = 22, SR = 22
        // I=7: Y = 561 + ((1649 - 561) * 8 >> 6) = 697 -> DQL 599 -> DQ 26, SE = 0
        // I=8: Y = 580 + ((1797 - 580) * 15 >> 6) = 865 -> DQL 641 -> DQ -32, SE = 1 >> 1 = 0
        G726_state_s s = G726_32k.g726_init();
        byte[] in = {0x55, 0x77, 0x08};
        byte[] out = new byte[1280];
        // Offset 1 skips 0x55, so only 0x77 is decoded: two nibbles give two samples and 4 bytes,
        // and 22 and 26 shifted left by 2 give 88 and 104.
        assertEquals(4, G726_32k.decoder(s, out, in, 1, 1));
        assertArrayEquals(new short[]{88, 104}, samples(out, 4));
        // The hand-worked -32, which is -128 here, depends on the scale adapted by the two earlier
        // 7s, so the same state must be reused.
        assertEquals(4, G726_32k.decoder(s, out, in, 2, 1));
        assertEquals(-128, samples(out, 4)[0]);
    }

    @Test
    public void firstSampleIsInTheLowNibble() {
        byte[] out = new byte[1520];
        // A fresh state for each call makes code 7 decode to 88 in whichever nibble carries it,
        // while the zero nibble gives 0.
        assertEquals(4, G726_32k.decoder(G726_32k.g726_init(), out, new byte[]{0x07}, 0, 1));
        assertArrayEquals(new short[]{88, 0}, samples(out, 4));
        assertEquals(4, G726_32k.decoder(G726_32k.g726_init(), out, new byte[]{0x70}, 0, 1));
        assertArrayEquals(new short[]{0, 88}, samples(out, 4));
    }

    @Test
    public void silenceDecodesToZero() {
        // 编码器对静音输出的码字 1111 (负的 -∞)
        byte[] in = new byte[160];
        java.util.Arrays.fill(in, (byte) 0xFF);
        byte[] out = new byte[1280];
        // Filling out with ones first proves that the zeros were written by the decoder; 160 bytes
        // give 320 samples, which is 640 bytes.
        java.util.Arrays.fill(out, (byte) 1);
        assertEquals(640, G726_32k.decoder(G726_32k.g726_init(), out, in, 0, in.length));
        assertArrayEquals(new short[320], samples(out, 640));
    }

    @Test
    public void adaptivePredictorTracksATone() {
        // 1 kHz 正弦 8000*sin(pi*n/4) 的 G.726 32k 码流 (480 个样本); 适应后重建信噪比应超过 20 dB
        String hex = ""
            + "7f778f887f47aeba4145bec94135aeca4135aeca5135beca5135aeca4135bdca5125beca5125beca"
            + "5125beca5134aeda5f44aecb4135beba4125bfd94f34afca4f44bed93e25beba3f25bfc93f34afba"
            + "2f44bdc92d14beb92e32bde8fe11aeadeef29dab1c1fbbb91bffac9aeee2afc92d4fbebaff35cfc9"
            + "2e34a1ac1f35ded93d33b1ca1f45ceca1f16c1ca2124a2bc1254cedb1146ddec4d16dfbd4115eff9"
            + "4f43ddcb3244bdbd3215cecc6132deeb4324b12b5143afd14454fcfd3516d1117311e1f143231f2d"
            + "4533df2f4534ed2e63f4df1e3614ed2d4522af4e4333db1f4514eb2d45e3ce2f6412fbff46c4ef3c";
        byte[] in = new byte[hex.length() / 2];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        G726_state_s s = G726_32k.g726_init();
        byte[] out = new byte[1280];
        short[] pcm = new short[in.length * 2];
        // Chunks of 80 bytes share one state and each yields 160 samples, stored at off*2 because
        // every byte holds two codes.
        for (int off = 0; off < in.length; off += 80) {
            int n = G726_32k.decoder(s, out, in, off, 80);
            System.arraycopy(samples(out, n), 0, pcm, off * 2, n / 2);
        }
        double signal = 0;
        double noise = 0;
        // The first 160 samples are skipped while the predictor adapts; 20 dB means the signal
        // power is more than 100 times the noise power.
        for (int n = 160; n < pcm.length; n++) {
            double x = 8000 * Math.sin(Math.PI * n / 4);
            signal += x * x;
            noise += (pcm[n] - x) * (pcm[n] - x);
        }
        assertTrue(10 * Math.log10(signal / noise) > 20);
    }
}
