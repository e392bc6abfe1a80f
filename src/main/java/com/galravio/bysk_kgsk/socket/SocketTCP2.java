/*
 * Opens a TCP connection to a "host:port" string on a background thread that the constructor
 * starts. It reads byte chunks of up to 430 bytes, giving each copy to the OnVoiceCallBack and
 * posting it to the Handler as RECEIVE_DONE2, spaced out by the 500 ms delay rule. Sends are
 * queued on a single send thread. closeSocket() clears flag, drops pending messages and closes the
 * shared streams and socket. Results use the codes with the 2 suffix, which have the same numeric
 * values as in SocketTCP, so a handler shared by both classes cannot tell them apart by what.
 */
package com.galravio.bysk_kgsk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_kgsk.interfas.OnVideoCallBack;
import com.galravio.bysk_kgsk.interfas.OnVoiceCallBack;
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

public class SocketTCP2 {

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
	private OnVoiceCallBack onVoiceCallBack;
	/**
	 * Time of the last RECEIVE_DONE2 post; read and written under the class lock.
	 */
	private long lastMsgTime = 0;
	// 创建成功
	public static final int CREATE_SUCCESS2 = 0x001;
	// 创建失败
	public static final int CREATE_FAIL2 = 0x002;
	// 正在重连
	public static final int CREATE_RECONNECT = 0x003;
	// 发送成功
	public static final int SEND_SUCCESS = 0x004;
	// 发送失败
	public static final int SEND_FAIL2 = 0x005;
	// 接收到数据
	public static final int RECEIVE_DONE2 = 0x006;
	// 接收失败
	public static final int RECEIVE_FAIL2 = 0x007;
	
	public SocketTCP2(String address, Handler handler, OnVoiceCallBack onVoiceCallBack) {
		super();
		this.onVoiceCallBack = onVoiceCallBack;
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
					// The part before the first colon is the host and the second part is the port;
					// further parts are ignored.
					String[] addressServer = address.split(":");
					InetAddress address2 = InetAddress.getByName(addressServer[0]);
					socket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(address2, Integer.parseInt(addressServer[1]));
					// A connect that does not finish within 20 seconds throws and is reported as
					// CREATE_FAIL2.
					socket.connect(socketAddress, 20 * 1000);
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					handler.sendEmptyMessage(CREATE_SUCCESS2);
				} catch (Exception e) {
					handler.sendEmptyMessage(CREATE_FAIL2);
					LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
				}

				// A read returns at most 430 bytes but may return fewer, so chunk sizes vary.
				byte[] buffer = new byte[430];
				int length = 0;
				try {
					while (flag && (length = inputStream.read(buffer)) != -1) {
						// The copy is exactly length bytes, so callers may keep it after the next
						// read overwrites buffer.
						byte[] bufferResult = new byte[length];
						System.arraycopy(buffer, 0, bufferResult, 0, length);
						if (onVoiceCallBack != null) {
							onVoiceCallBack.onVoice(bufferResult, 0, -1);
						}
						if (handler != null) {
							Message msg = new Message();
							msg.what = RECEIVE_DONE2;
							msg.obj = bufferResult;
							// The lock is the class object, shared by every SocketTCP2 instance.
							synchronized (SocketTCP2.class) {
								// Example: chunks read at t=0, 100 and 700 are posted at 0, 600
								// and 700. The third is not delayed because 700 − 100 is at least
								// 500.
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
						handler.sendEmptyMessage(RECEIVE_FAIL2);
					}
					LogUtil.e("test:SocketTCP RECEIVE_FAIL--" + e.toString());
				} finally {
					// Closes input, output and socket in that order; a field is nulled only when
					// its close throws.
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
						// After closeSocket, removes pending and delayed messages, so chunks not yet
						// delivered are lost once the connection ends.
						handler.removeCallbacksAndMessages(null);
					}
				}
				LogUtil.i("-----关闭TCP连接!");
			}

		};
		mThread.start();
	}

	public void sendMsg(final byte[] content) {
		if (socket != null) {
			if (socket.isConnected()) {
				// Concatenating a byte array logs its type and identity hash, not its contents.
				LogUtil.i("发送对讲地址"+content);
				// Each call is queued on the send thread and written in the order of the calls.
				mSendExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							outputStream.write(content);
							outputStream.flush();
						} catch (Exception e) {
							// Only failures post a message; a successful write is silent.
							handler.sendEmptyMessage(SEND_FAIL2);
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	public void closeSocket() {
		// Clearing flag first makes the reader stop at its next loop check; the closes below
		// unblock a read that is already waiting.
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
		// Interrupting does not unblock the socket read by itself; the closes above do that.
		mThread.interrupt();
	}

}
