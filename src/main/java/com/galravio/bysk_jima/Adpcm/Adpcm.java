package com.galravio.bysk_jima.Adpcm;

/**
 * IMA (DVI) 4 位 ADPCM 解码, 输出 16 位小端 PCM。
 * 输入为纯 4 位码字 (设备的 4 字节音频头已由调用方去掉)。
 * 半字节顺序: 每个字节先解低 4 位, 再解高 4 位 (IMA/DVI 4 位打包)。
 * 预测值与步长索引保存在静态字段中, 跨调用延续 (同一时刻只解一路), 从预测值 0 / 索引 0 开始。
 */
public class Adpcm {

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    private static int predictor = 0;
    private static int index = 0;

    /**
     * 解码 in[offset, offset+len), 每字节两个样本 -> 4 字节 PCM; 只解 out 装得下的部分。
     * @return 写入 out 的字节数
     */
    public static int decoder(byte[] in, int offset, int len, byte[] out) {
        int n = Math.min(len, out.length / 4);
        int pos = 0;
        for (int k = 0; k < n; k++) {
            int b = in[offset + k] & 0xFF;
            pos = putSample(out, pos, decode(b & 0x0F));
            pos = putSample(out, pos, decode(b >> 4));
        }
        return pos;
    }

    private static int decode(int code) {
        int step = STEP_TABLE[index];
        int diff = step >> 3;
        if ((code & 4) != 0) {
            diff += step;
        }
        if ((code & 2) != 0) {
            diff += step >> 1;
        }
        if ((code & 1) != 0) {
            diff += step >> 2;
        }
        predictor += (code & 8) != 0 ? -diff : diff;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        index = Math.max(0, Math.min(88, index + INDEX_TABLE[code & 7]));
        return predictor;
    }

    private static int putSample(byte[] out, int pos, int v) {
        out[pos] = (byte) v;
        out[pos + 1] = (byte) (v >> 8);
        return pos + 2;
    }
}
