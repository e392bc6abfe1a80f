/*
 * Callback that receives recorded bytes slice by slice, then a finish signal.
 */
package com.galravio.bysk_5gyunsp.record;


public interface RecordStreamListener {
    void onRecording(byte[] buffer, int offset, int length);
    void finishRecord();
}
