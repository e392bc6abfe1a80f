/*
 * Receives recorded bytes as buffer ranges, then a signal that recording has finished.
 */
package com.galravio.bysk_yueshan.record;

public interface RecordStreamListener {
  void onRecording(byte[] buffer, int offset, int length);

  void finishRecord();
}
