package com.galravio.bysk_jima.G726;

/**
 * G.726 解码器状态 (ITU-T G.726 中各 DELAY 块保存的变量), 由 G726_32k.g726_init() 置为初始值。
 */
public class G726_state_s {
    int yl;                    // 慢速量化比例因子 YL (19 位)
    int yu;                    // 快速量化比例因子 YU (13 位)
    int dms;                   // F[I] 短期平均 DMS
    int dml;                   // F[I] 长期平均 DML
    int ap;                    // 速度控制参数 AP
    int[] a = new int[2];      // 极点系数 A1, A2 (16 位补码)
    int[] b = new int[6];      // 零点系数 B1..B6 (16 位补码)
    int[] pk = new int[2];     // 部分重建信号符号 PK1, PK2
    int[] dq = new int[6];     // 量化差值 DQ1..DQ6 (11 位浮点: 符号, 4 位指数, 6 位尾数)
    int[] sr = new int[2];     // 重建信号 SR1, SR2 (11 位浮点)
    int td;                    // 单音检测 TD
}
