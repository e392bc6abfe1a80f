/*
 * Opens a TCP connection to a "host:port" string on a background thread that the constructor
 * starts. It then reads raw byte chunks, passing each copy to the OnVideoCallBack and posting it
 * to the Handler as RECEIVE_DONE, with bursts spaced out in time. Outgoing byte arrays are written
 * by a single send thread. The socket and its streams are shared by the reader thread, the send
 * thread and closeSocket(). closeSocket() clears flag, drops queued messages and closes everything
 * to end the reader.
 */
package com.galravio.bysk_kgsk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_kgsk.interfas.OnVideoCallBack;
import com.galravio.bysk_kgsk.utils.LogUtil;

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

public class SocketTCP {

	private Handler handler;
	private String address;
	private Thread mThread;
	// 按调用顺序逐条发送; 发送线程空闲60秒后退出
	private final ExecutorService mSendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * socket连接
	 */
	private volatile Socket socket;
	private volatile boolean flag = true;
	private OnVideoCallBack onVideoCallBack;
	/**
	 * Time of the last RECEIVE_DONE post, used to decide whether the next chunk is delayed.
	 */
	private long lastMsgTime = 0;

	// 创建成功
	public static final int CREATE_SUCCESS = 0x001;
	// 创建失败
	public static final int CREATE_FAIL = 0x002;
	// 正在重连
	public static final int CREATE_RECONNECT = 0x003;
	// 发送成功
	public static final int SEND_SUCCESS = 0x004;
	// 发送失败
	public static final int SEND_FAIL = 0x005;
	// 接收到数据
	public static final int RECEIVE_DONE = 0x006;
	// 接收失败
	public static final int RECEIVE_FAIL = 0x007;

	public SocketTCP(String address, Handler handler) {
		super();
		this.handler = handler;
		this.address = address;
		flag = true;
		init();
	}

	public SocketTCP(String address, Handler handler, OnVideoCallBack onVideoCallBack) {
		super();
		this.onVideoCallBack = onVideoCallBack;
		this.handler = handler;
		this.address = address;
		flag = true;
		init();
	}
	
	
	public void init() {
		mThread = new Thread() {
			@Override
			public void run() {
				try {
					// Index 0 is resolved as the host and index 1 is parsed as the port; any
					// further colon-separated parts are ignored.
					String[] addressServer = address.split(":");
					InetAddress address2 = InetAddress.getByName(addressServer[0]);
					socket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(address2, Integer.parseInt(addressServer[1]));
					// The connect waits at most 20 seconds; a timeout, like a bad host or port,
					// lands in the catch and posts CREATE_FAIL.
					socket.connect(socketAddress, 20 * 1000);
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					handler.sendEmptyMessage(CREATE_SUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(CREATE_FAIL);
					LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
				}

				// The buffer is reused by every read, so each chunk is copied into an array of
				// exactly length bytes (a 300-byte read gives a 300-byte array) before it is
				// handed on.
				byte[] buffer = new byte[2048];
				int length = 0;
				try {
					// flag is checked before each read; -1 means the server ended the stream,
					// which exits the loop without posting RECEIVE_FAIL.
					while (flag && (length = inputStream.read(buffer)) != -1) {
						byte[] bufferResult = new byte[length];
						System.arraycopy(buffer, 0, bufferResult, 0, length);
						if (onVideoCallBack != null) {
							onVideoCallBack.onVideo(bufferResult, 0, -1);
						}
						if (handler != null) {
							Message msg = new Message();
							msg.what = RECEIVE_DONE;
							msg.obj = bufferResult;
							// The lock is the class object, so it is shared by every SocketTCP
							// instance.
							synchronized (SocketTCP.class) {
								// A chunk arriving within 500 ms of the previous post is delayed
								// by 500 ms. For example, chunks at t=0, 200 and 800 are delivered
								// at 0, 700 and 800, because lastMsgTime records the post time
								// (200), not the delivery time.
								if (System.currentTimeMillis() - lastMsgTime < 500) {
									handler.sendMessageDelayed(msg, 500);
								} else {
									handler.sendMessage(msg);
								}
								lastMsgTime = System.currentTimeMillis();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (handler != null) {
						handler.sendEmptyMessage(RECEIVE_FAIL);
					}
					LogUtil.e("test:SocketTCP RECEIVE_FAIL--" + e.toString());
				} finally {
					// Runs however the loop ended; a close that throws also nulls the field.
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
					if (handler != null && !flag) {
						// Clears pending messages, including the delayed ones, once the connection
						// ends after closeSocket; a failure of its own reaches the handler.
						handler.removeCallbacksAndMessages(null);
					}
				}
				LogUtil.i("-----关闭TCP连接!");
			}

		};
		mThread.start();
	}

	public void sendMsg(final byte[] content) {
		// Content is dropped without any message when there is no socket or it is not connected.
		if (socket != null) {
			if (socket.isConnected()) {
				// Back-to-back sends are written one at a time, in the order of the calls.
				mSendExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							outputStream.write(content);
							outputStream.flush();
						} catch (Exception e) {
							// Write errors are reported from the send thread as SEND_FAIL; a
							// successful write posts nothing.
							handler.sendEmptyMessage(SEND_FAIL);
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	public void closeSocket() {
		// flag is cleared first so the reader stops before its next read, and queued handler
		// messages are then discarded.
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
		// The flag is checked only between reads; closing the socket is what unblocks a read
		// already in progress.
		mThread.interrupt();
		
		// Logs true when the socket field was nulled or the socket reports closed.
		LogUtil.i("视频socket关闭"+(socket == null || socket.isClosed()));
	}
}
