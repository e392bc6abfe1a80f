/*
 * Connects to a "host:port" address on a reader thread and reads chunks of at most 430 bytes until
 * end of stream, an error or closeSocket. Each chunk goes to the voice callback and to the Handler
 * as a RECEIVE_DONE2 message. Connection results come as CREATE_SUCCESS2 or CREATE_FAIL2, and
 * errors as SEND_FAIL2 or RECEIVE_FAIL2. sendMsg depends on the socket and streams that the reader
 * thread sets. closeSocket ends the loop by clearing flag and closing everything, which makes the
 * blocked read return.
 */
package com.galravio.bysk_weimai.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_weimai.interfas.OnVideoCallBack;
import com.galravio.bysk_weimai.interfas.OnVoiceCallBack;
import com.galravio.bysk_weimai.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketTCP2 {
	private InputStream inputStream;
	/**
	 * volatile because the reader thread sets it and sendMsg checks it from other threads.
	 */
	private volatile Socket socket;
	private OutputStream outputStream;
	private Handler handler;
	private String address;
	public static final int CREATE_SUCCESS2 = 1;
	public static final int CREATE_FAIL2 = 2;
	public static final int CREATE_RECONNECT = 3;
	public static final int SEND_SUCCESS = 4;
	public static final int SEND_FAIL2 = 5;
	public static final int RECEIVE_DONE2 = 6;
	public static final int RECEIVE_FAIL2 = 7;
	/**
	 * Only closeSocket clears it. The reader's finally block uses it to decide whether to clear
	 * the Handler queue.
	 */
	private volatile boolean flag = true;
	private Thread mThread;
	// 按调用顺序逐条发送; 发送线程空闲60秒后退出
	private final ExecutorService mSendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Last time a chunk went to the Handler; guarded by the SocketTCP2 class lock.
	 */
	private long lastMsgTime = 0;
	private OnVideoCallBack onVideoCallBack;

	private OnVoiceCallBack onVoiceCallBack;
	public SocketTCP2(String address, Handler handler,OnVoiceCallBack voiceCallBack) {
		super();
		this.onVoiceCallBack=voiceCallBack;
		this.handler = handler;
		this.address = address;
		flag = true;
		init();
	}

	/**
	 * The constructor calls this, so the reader thread starts as soon as the object exists.
	 */
	public void init() {
		mThread = new Thread() {
			public void run() {
				try {
					// strings[1] must hold a numeric port. A missing colon or a bad number throws,
					// and CREATE_FAIL2 is sent.
					String[] strings = address.split(":");
					InetAddress serverAddr = InetAddress.getByName(strings[0]);
					socket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(
							serverAddr,
							Integer.parseInt(strings[1]));
					// Gives up after 20000 ms without a connection.
					socket.connect(socketAddress, 20000);
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					handler.sendEmptyMessage(CREATE_SUCCESS2);
				} catch (Exception e) {
					handler.sendEmptyMessage(CREATE_FAIL2);
					LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
				}
				// Reads never return more than 430 bytes, so a larger server message arrives as
				// several chunks.
				byte[] buffer = new byte[430];
				int len;
				try {
					while (flag && (len = inputStream.read(buffer)) != -1) {
						// Each message gets its own exact-length copy, because buffer is
						// overwritten by the next read.
						byte[] fack = new byte[len];
						System.arraycopy(buffer, 0, fack, 0, len);
						//  接收到的数据回调
						if(onVoiceCallBack!= null){
							onVoiceCallBack.onVoice(fack, 0,-1);
						}
						if(handler != null) {
							Message msg = new Message();
							msg.what = RECEIVE_DONE2;
							msg.obj = fack;
							// A chunk within 500 ms of the previous one is posted 500 ms later.
							// Example: reads at 0, 200 and 800 ms are delivered at 0, 700 and 800
							// ms.
							synchronized (SocketTCP2.class) {
								// 距上一条消息不足500ms时延迟发送
								if (System.currentTimeMillis() - lastMsgTime < 500) {
									handler.sendMessageDelayed(msg,500);
								} else {
									handler.sendMessage(msg);
								}
								lastMsgTime = System.currentTimeMillis();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(handler != null)
						handler.sendEmptyMessage(RECEIVE_FAIL2);
					LogUtil.e("test:SocketTCP RECEIVE_FAIL--" + e.toString());
				}finally{
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
							inputStream = null;
						}
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
							outputStream = null;
						}
					}
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
							socket = null;
						}
					}
					// Drops any delayed chunks still queued once the read loop ends after closeSocket.
					if(handler != null && !flag)
						handler.removeCallbacksAndMessages(null);
					
					LogUtil.i("-----关闭TCP连接!");
				}
			};
		};
		mThread.start();

	}

	public void sendMsg(final byte[] content) {
		// isConnected stays true after the socket is closed, so after closeSocket tasks still
		// queue, and their writes fail with SEND_FAIL2.
		if (socket != null && socket.isConnected()) {
			LogUtil.i("发送对讲地址"+ content);
			mSendExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						outputStream.write(content);
						outputStream.flush();

					} catch (Exception e) {
						handler.sendEmptyMessage(SEND_FAIL2);
						e.printStackTrace();
					}
				}
			});

		}

	}

	/**
	 * Clears flag before closing, so the reader's finally block also clears the Handler queue.
	 * Closing the streams and socket forces the blocked read to throw.
	 */
	public void closeSocket() {
		flag = false;
		handler.removeCallbacksAndMessages(null);
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				inputStream = null;
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				outputStream = null;
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				socket = null;
			}
		}
		// The interrupt alone would not end a read in progress.
		mThread.interrupt();
	}

}
