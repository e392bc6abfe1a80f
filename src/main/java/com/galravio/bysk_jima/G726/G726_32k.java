package com.galravio.bysk_jima.G726;

/**
 * ITU-T G.726 32 kbit/s (每样本 4 位) 解码, 输出 16 位小端 PCM。
 * 按标准的定点计算块实现: 自适应逆量化 (RECONST/ADDA/ANTILOG), 比例因子自适应
 * (FUNCTW/FILTD/LIMB/FILTE/MIX), 速度控制 (FILTA/FILTB/SUBTC/FILTC/TRIGA/LIMA),
 * 2 极点 6 零点自适应预测 (FMULT/ACCUM/UPA1/UPA2/LIMC/LIMD/UPB/TRIGB),
 * 单音与跳变检测 (TONE/TRANS)。
 * 半字节顺序: 每个输入字节先解低 4 位, 再解高 4 位 (第一个样本在低半字节)。
 */
public class G726_32k {

    // 32 kbit/s 逆量化表: log2|DQ| - y, 7 位小数; |I| = 0 为负无穷 (-2048)
    private static final int[] DQLN = {-2048, 4, 135, 213, 273, 323, 373, 425,
            425, 373, 323, 273, 213, 135, 4, -2048};
    // 比例因子乘数 W[I], 4 位小数
    private static final int[] W = {-12, 18, 41, 64, 112, 198, 355, 1122,
            1122, 355, 198, 112, 64, 41, 18, -12};
    // 速度控制用 F[I]
    private static final int[] F = {0, 0, 0, 1, 1, 1, 3, 7, 7, 3, 1, 1, 1, 0, 0, 0};

    /** 复位状态 (标准的初始值) */
    public static G726_state_s g726_init() {
        G726_state_s s = new G726_state_s();
        s.yl = 34816;
        s.yu = 544;
        for (int i = 0; i < 6; i++) {
            s.dq[i] = 32;
        }
        s.sr[0] = 32;
        s.sr[1] = 32;
        return s;
    }

    /**
     * 解码 in[offset, offset+len) , 每字节两个码字 -> 两个样本 -> 4 字节 PCM。
     * 只解 out 装得下的部分。
     * @return 写入 out 的字节数
     */
    public static int decoder(G726_state_s state, byte[] out, byte[] in, int offset, int len) {
        int n = Math.min(len, out.length / 4);
        int pos = 0;
        for (int k = 0; k < n; k++) {
            int code = in[offset + k] & 0xFF;
            pos = putSample(out, pos, decode(state, code & 0x0F));
            pos = putSample(out, pos, decode(state, code >> 4));
        }
        return pos;
    }

    private static int putSample(byte[] out, int pos, int sr) {
        // SR 为 14 位动态范围, 左移 2 位成 16 位
        int v = Math.max(-32768, Math.min(32767, sr << 2));
        out[pos] = (byte) v;
        out[pos + 1] = (byte) (v >> 8);
        return pos + 2;
    }

    /** 解一个 4 位码字, 返回重建信号 SR 并更新状态 */
    private static int decode(G726_state_s s, int i) {
        // FMULT / ACCUM: 预测值 SE 与零点部分 SEZ (16 位补码累加)
        int sezi = 0;
        for (int j = 0; j < 6; j++) {
            sezi += fmult(s.b[j], s.dq[j]);
        }
        sezi = (short) sezi;
        int sei = (short) (sezi + fmult(s.a[1], s.sr[1]) + fmult(s.a[0], s.sr[0]));
        int sez = sezi >> 1;
        int se = sei >> 1;

        // LIMA / MIX: 量化比例因子 Y
        int al = s.ap >= 256 ? 64 : s.ap >> 2;
        int yl6 = s.yl >> 6;
        int dif = s.yu - yl6;
        int prod = dif >= 0 ? (dif * al) >> 6 : -((-dif * al) >> 6);
        int y = yl6 + prod;

        // RECONST / ADDA / ANTILOG: 量化差值 DQ
        int dqs = i >> 3;
        int dql = DQLN[i] + (y >> 2);
        int dqmag = dql < 0 ? 0 : ((128 + (dql & 127)) << 7) >> (14 - (dql >> 7));
        int dq = dqs == 1 ? -dqmag : dqmag;

        // ADDB: 重建信号; ADDC: 部分重建信号的符号
        int sr = (short) (se + dq);
        int dqsez = dq + sez;
        int pk0 = dqsez < 0 ? 1 : 0;
        boolean sigpk = dqsez == 0;

        // TRANS: 跳变检测 (用上一时刻的 YL 与 TD)
        int ylint = s.yl >> 15;
        int ylfrac = (s.yl >> 10) & 31;
        int thr2 = ylint > 9 ? 31 << 10 : (32 + ylfrac) << ylint;
        int dqthr = (thr2 + (thr2 >> 1)) >> 1;
        boolean tr = s.td == 1 && dqmag > dqthr;

        // UPA2 / LIMC: 极点系数 A2
        int a1 = s.a[0];
        int a2 = s.a[1];
        int pks1 = pk0 ^ s.pk[0];
        int pks2 = pk0 ^ s.pk[1];
        int uga2 = 0;
        if (!sigpk) {
            int fa1 = Math.max(-8191, Math.min(8191, a1)) << 2;
            int fa = pks1 == 1 ? fa1 : -fa1;
            uga2 = ((pks2 == 1 ? -16384 : 16384) + fa) >> 7;
        }
        int a2p = Math.max(-12288, Math.min(12288, a2 - (a2 >> 7) + uga2));

        // UPA1 / LIMD: 极点系数 A1
        int uga1 = sigpk ? 0 : (pks1 == 0 ? 192 : -192);
        int a1ul = 15360 - a2p;
        int a1p = Math.max(-a1ul, Math.min(a1ul, a1 - (a1 >> 8) + uga1));

        // UPB / XOR: 零点系数 B1..B6
        for (int j = 0; j < 6; j++) {
            int ugb = 0;
            if (dqmag != 0) {
                ugb = (dqs ^ (s.dq[j] >> 10)) == 0 ? 128 : -128;
            }
            s.b[j] = (short) (s.b[j] - (s.b[j] >> 8) + ugb);
        }

        // TONE: 单音检测
        int tdp = a2p < -11776 ? 1 : 0;

        // FUNCTW / FILTD / LIMB / FILTE: 比例因子
        s.yu = Math.max(544, Math.min(5120, y + (((W[i] << 5) - y) >> 5)));
        s.yl = s.yl + s.yu + ((-s.yl) >> 6);

        // FILTA / FILTB / SUBTC / FILTC: 速度控制
        s.dms += ((F[i] << 9) - s.dms) >> 5;
        s.dml += ((F[i] << 11) - s.dml) >> 7;
        int ax = (y >= 1536 && tdp == 0 && Math.abs((s.dms << 2) - s.dml) < (s.dml >> 3)) ? 0 : 1;
        s.ap += ((ax << 9) - s.ap) >> 4;

        // TRIGA / TRIGB: 跳变时复位
        if (tr) {
            s.ap = 256;
            a1p = 0;
            a2p = 0;
            for (int j = 0; j < 6; j++) {
                s.b[j] = 0;
            }
            tdp = 0;
        }
        s.a[0] = a1p;
        s.a[1] = a2p;
        s.td = tdp;

        // FLOATA / FLOATB 与 DELAY: 历史值移位
        for (int j = 5; j > 0; j--) {
            s.dq[j] = s.dq[j - 1];
        }
        s.dq[0] = toFloat(dqs, dqmag);
        s.sr[1] = s.sr[0];
        s.sr[0] = toFloat(sr < 0 ? 1 : 0, Math.abs(sr) & 32767);
        s.pk[1] = s.pk[0];
        s.pk[0] = pk0;
        return sr;
    }

    /** 符号 + 15 位幅度 -> 11 位浮点 (符号, 4 位指数, 6 位尾数) */
    private static int toFloat(int sign, int mag) {
        int exp = 32 - Integer.numberOfLeadingZeros(mag);
        int mant = mag == 0 ? 32 : (mag << 6) >> exp;
        return (sign << 10) + (exp << 6) + mant;
    }

    /** FMULT: 16 位补码系数 an 乘 11 位浮点值 srn, 得 16 位补码 */
    private static int fmult(int an, int srn) {
        int ans = an < 0 ? 1 : 0;
        int anmag = ans == 1 ? (-(an >> 2)) & 8191 : an >> 2;
        int anexp = 32 - Integer.numberOfLeadingZeros(anmag);
        int anmant = anmag == 0 ? 32 : (anmag << 6) >> anexp;
        int wanexp = ((srn >> 6) & 15) + anexp;
        int wanmant = ((srn & 63) * anmant + 48) >> 4;
        int wanmag = wanexp <= 26 ? (wanmant << 7) >> (26 - wanexp)
                : ((wanmant << 7) << (wanexp - 26)) & 32767;
        return ((srn >> 10) ^ ans) == 1 ? -wanmag : wanmag;
    }
}
