/*
 * Receives recorded bytes as ranges during recording, and a call when recording ends.
 */
package com.galravio.bysk_kgsk.record;

public interface RecordStreamListener {

    void onRecording(byte[] bytes, int offset, int length);

    void finishRecord();
}
