/*
 * Callback receiving recorded audio chunks and notice of recording end.
 */
package com.galravio.bysk_jima.record;

public interface RecordStreamListener {
    void onRecording(byte[] data, int i, int bufferSize);//录音
    void finishRecord();//终止录音线程
}
