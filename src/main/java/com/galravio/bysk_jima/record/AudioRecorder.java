package com.galravio.bysk_jima.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galravio.bysk_jima.utils.LogUtil;

/**
 * 录音工具类: 麦克风 8kHz 单声道 16位 PCM, 每读到一段交给 RecordStreamListener
 */
public class AudioRecorder {

    private static final int AUDIO_SAMPLE_RATE = 8000;
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 每段 40ms 的 PCM 数据
     */
    private static final int FRAME_SIZE = 640;

    public enum Status {
        STATUS_NO_READY,   //未开始
        STATUS_READY,      //已就绪
        STATUS_START       //录音中
    }

    private AudioRecord audioRecord;
    private int bufferSizeInBytes;
    private String fileName;
    private volatile Status status = Status.STATUS_NO_READY;
    private RecordStreamListener listener;

    public AudioRecorder(RecordStreamListener listener) {
        this.listener = listener;
    }

    /**
     * 创建默认的录音对象
     *
     * @param fileName 录音名称
     */
    public void createDefaultAudio(String fileName) {
        bufferSizeInBytes = Math.max(AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING), FRAME_SIZE);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING, bufferSizeInBytes);
        this.fileName = fileName;
        status = Status.STATUS_READY;
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        LogUtil.i("开始录音:" + fileName);
        audioRecord.startRecording();
        status = Status.STATUS_START;
        final AudioRecord record = audioRecord;
        new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[FRAME_SIZE];
                while (status == Status.STATUS_START) {
                    int readSize = record.read(buffer, 0, FRAME_SIZE);
                    if (readSize > 0 && status == Status.STATUS_START && listener != null) {
                        byte[] data = new byte[readSize];
                        System.arraycopy(buffer, 0, data, 0, readSize);
                        listener.onRecording(data, readSize, bufferSizeInBytes);
                    }
                }
            }
        }.start();
    }

    /**
     * 停止录音并释放, 之后可再次 createDefaultAudio
     */
    public void stopRecord() {
        status = Status.STATUS_NO_READY;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (listener != null) {
            listener.finishRecord();
        }
    }

    public Status getStatus() {
        return status;
    }
}
