/*
 * Opens a TCP connection to a "host:port" address on its own reader thread, then reads raw byte
 * chunks until end of stream, an error or closeSocket. Each chunk goes to the optional video
 * callback and to the Handler as a RECEIVE_DONE message. The Handler also gets CREATE_SUCCESS or
 * CREATE_FAIL once, and SEND_FAIL or RECEIVE_FAIL on errors. sendMsg works only after the reader
 * thread has set the socket and streams, and it hands writes to a single send thread. closeSocket
 * clears the flag and closes the streams and socket, so a blocked read returns and the reader's
 * finally block runs.
 */
package com.galravio.bysk_weimai.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_weimai.interfas.OnVideoCallBack;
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

public class SocketTCP {
	private InputStream inputStream;
	/**
	 * The reader thread writes this and sendMsg reads it on the caller's thread, hence volatile.
	 */
	private volatile Socket socket;
	private OutputStream outputStream;
	private Handler handler;
	private String address;
	public static final int CREATE_SUCCESS = 1;
	public static final int CREATE_FAIL = 2;
	public static final int CREATE_RECONNECT = 3;
	public static final int SEND_SUCCESS = 4;
	public static final int SEND_FAIL = 5;
	public static final int RECEIVE_DONE = 6;
	public static final int RECEIVE_FAIL = 7;
	/**
	 * Cleared only by closeSocket; the reader's finally block also checks it to tell a requested
	 * close from a lost connection.
	 */
	private volatile boolean flag = true;
	private Thread mThread;
	// 按调用顺序逐条发送; 发送线程空闲60秒后退出
	private final ExecutorService mSendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Time the last chunk went to the Handler. It is read and written only under the class lock.
	 */
	private long lastMsgTime = 0;

	public SocketTCP(String address, Handler handler) {
		super();
		this.handler = handler;
		this.address = address;
		flag = true;
		init();
	}
	private OnVideoCallBack onVideoCallBack;
	public SocketTCP(String address, Handler handler,OnVideoCallBack videoCallBack) {
		super();
		this.onVideoCallBack=videoCallBack;
		this.handler = handler;
		this.address = address;
		flag = true;
		init();
	}
	/**
	 * Both constructors call this, so each instance starts its reader thread when built. A second
	 * call would start another thread and replace mThread.
	 */
	public void init() {
		mThread = new Thread() {
			public void run() {
				try {
					// Whatever follows the first colon must parse as a port. An address with no
					// colon throws ArrayIndexOutOfBoundsException, which leads to CREATE_FAIL.
					String[] strings = address.split(":");
					InetAddress serverAddr = InetAddress.getByName(strings[0]);
					socket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(
							serverAddr,
							Integer.parseInt(strings[1]));
					// Waits at most 20000 ms for the connection.
					socket.connect(socketAddress, 20000);
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					handler.sendEmptyMessage(CREATE_SUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(CREATE_FAIL);
					LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
				}
				// Also reached after CREATE_FAIL; with no stream the read throws, so the catch
				// below sends RECEIVE_FAIL.
				byte[] buffer = new byte[2048];
				int len;
				try {
					while (flag && (len = inputStream.read(buffer)) != -1) {
						// Copies each chunk into an array of exactly len bytes, because the next
						// read reuses buffer while the callback or a queued message may still hold
						// the chunk.
						byte[] fack = new byte[len];
						System.arraycopy(buffer, 0, fack, 0, len);
						if(onVideoCallBack!=null){
							onVideoCallBack.onVideo(fack, 0,-1);
						}
						if(handler != null) {
							Message msg = new Message();
							msg.what = RECEIVE_DONE;
							msg.obj = fack;
							// Example: chunks read at 0, 100 and 550 ms go out at 0, 600 and 1050
							// ms, since each one is compared only with the one just before. A
							// chunk at 700 after one at 100 goes out at once. The lock is the
							// class object, so all instances share it.
							synchronized (SocketTCP.class) {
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
						handler.sendEmptyMessage(RECEIVE_FAIL);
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
					// Clears queued messages, including delayed chunks still waiting, once the
					// connection ends after closeSocket.
					if(handler != null && !flag)
						handler.removeCallbacksAndMessages(null);
					
					LogUtil.i("-----关闭TCP连接!");
				}

			};
		};
		mThread.start();

	}

	public void sendMsg(final byte[] content) {
		// The check passes only after the reader thread has connected; writes run one at a time
		// on the send thread, in the order of the calls.
		if (socket != null && socket.isConnected()) {
			mSendExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The stream is fetched when the task runs. After closeSocket the write
						// throws and reports SEND_FAIL.
						outputStream.write(content);
						outputStream.flush();

					} catch (Exception e) {
						handler.sendEmptyMessage(SEND_FAIL);
						e.printStackTrace();
					}
				}
			});

		}

	}

	/**
	 * Clears flag first so the reader treats the ending as a close. Then it drops pending
	 * RECEIVE_DONE messages and closes the streams and socket to unblock read. A field becomes
	 * null only when its close throws.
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
		// Interrupting does not release a blocked socket read; the closes above do that.
		mThread.interrupt();
		LogUtil.i("视频socket关闭"+(socket == null || socket.isClosed()));
	}

}
