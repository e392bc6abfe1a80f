/*
 * Callback contract for a recorder: streamed byte chunks, then a finish notice.
 */
package com.galravio.bysk_weimai.record;

public interface RecordStreamListener {
    void finishRecord();

    void onRecording(byte[] data, int start, int length);
}
