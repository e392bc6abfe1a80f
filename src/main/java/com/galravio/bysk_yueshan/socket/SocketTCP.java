/*
 * Keeps one TCP connection to a "host:port" address, opened on a background thread as soon as the
 * object is built. That thread posts CREATE_SUCCESS or CREATE_FAIL to the Handler, then reads raw
 * byte chunks. It gives each chunk to the video callback and posts it as a RECEIVE_DONE message,
 * holding back chunks that come close together. sendMsg queues writes on a single sender thread,
 * and closeSocket clears the flag and closes the streams so the reader ends.
 */
package com.galravio.bysk_yueshan.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_yueshan.interfas.OnVideoCallBack;
import com.galravio.bysk_yueshan.utils.LogUtil;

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

	//连接服务器成功
	public static final int CREATE_SUCCESS = 1;
	//连接服务器失败
	public static final int CREATE_FAIL = 2;
	public static final int CREATE_RECONNECT = 3;
	public static final int SEND_SUCCESS = 4;
	public static final int SEND_FAIL = 5;
	public static final int RECEIVE_DONE = 6;
	public static final int RECEIVE_FAIL = 7;
	private Handler handler ;


	private Thread mThread;
	// 按调用顺序逐条发送; 发送线程空闲60秒后退出
	private final ExecutorService mSendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private volatile boolean flag = true;
	/**
	 * Time of the previous RECEIVE_DONE post, used to hold back a chunk that arrives within 500 ms
	 * of it.
	 */
	private long lastMsgTime = 0;


	private String address;
	private volatile Socket socket;
	private OnVideoCallBack onVideoCallBack;
	private OutputStream outputStream;
	private InputStream inputStream;

	public SocketTCP(String address , Handler handler){
		this.handler = handler;
		this.address = address;
		flag = true;
		init();
	}

	public SocketTCP(String address, Handler handler, OnVideoCallBack onVideoCallBack) {
		this.onVideoCallBack = onVideoCallBack;
		this.handler = handler;
		this.address = address;
		flag = true;
		init();
	}

	/**
	 * Starts the reader thread at once; the constructors call it, so the Handler must be ready for
	 * messages before construction returns.
	 */
	public void init(){
		mThread = new Thread(){
			@Override
			public void run() {
				try {
					// The text before the first colon is the host and the text after it is the
					// port; an address with no colon throws here and ends in CREATE_FAIL.
					String[] addressServer = address.split(":");
					InetAddress inetAddress = InetAddress.getByName(addressServer[0]);
					socket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(inetAddress , Integer.parseInt(addressServer[1]));
					// Waits at most 20 * 1000 = 20000 ms for the connection before throwing.
					socket.connect(socketAddress , 20*1000);
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					handler.sendEmptyMessage(CREATE_SUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(CREATE_FAIL);
					LogUtil.e("SocketTCP CREATE_FAIL--"+e.toString());
				}
				byte[] buffer = new byte[2048];
				int len = 0;
				try {
					while (flag && (len = inputStream.read(buffer)) != -1){
						// Each chunk is copied into an array of its exact length because the
						// 2048-byte buffer is reused by the next read while the callback and
						// handler may still hold the chunk.
						byte[] resBuffer = new byte[len];
						System.arraycopy(buffer , 0 , resBuffer , 0 , len);
						if(onVideoCallBack != null){
							onVideoCallBack.onVideo(resBuffer,0,-1);
						}
						if(handler != null){
							Message msgMessage = new Message();
							msgMessage.what = RECEIVE_DONE;
							msgMessage.obj = resBuffer;
							synchronized (SocketTCP.class){
								// Chunks arriving at 0, 200 and 400 ms are handled as follows: the
								// first is posted at once, and the others are delayed 500 ms to
								// about 700 and 900 ms. The time is updated after every chunk, so
								// in a steady fast stream every chunk after the first is delayed.
								// The lock is the class object, shared by all instances.
								if(System.currentTimeMillis() - lastMsgTime < 500){
									handler.sendMessageDelayed(msgMessage,500);
								}else{
									handler.sendMessage(msgMessage);
								}
								lastMsgTime = System.currentTimeMillis();
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(handler != null){
						handler.sendEmptyMessage(RECEIVE_FAIL);
					}
					LogUtil.e("test:SocketTCP RECEIVE_FAIL--"+e.toString());
				}finally {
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
					if(handler != null && !flag){
						// After closeSocket, drops every message still queued on the handler,
						// including delayed chunks and the RECEIVE_FAIL just posted.
						handler.removeCallbacksAndMessages(null);
					}
				}

				LogUtil.i("-----关闭TCP连接!");
			}
		};
		mThread.start();
	}

	/**
	 * Does nothing before the connection is made. Separate calls are written one at a time, in
	 * the order of the calls.
	 */
	public void sendMsg(byte[] content){
		if(socket != null && socket.isConnected()){
			// The write runs later on the sender thread, so a failure reaches the Handler only as
			// SEND_FAIL and is not returned to the caller.
			mSendExecutor.execute(new Runnable(){
				@Override
				public void run() {
					try {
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
	 * Clearing the flag first stops the loop from reading again. Closing the streams and the
	 * socket then unblocks the reader thread.
	 */
	public void closeSocket(){
		flag  = false;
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
		mThread.interrupt();
		Socket closedSocket = socket;
		// Logs true only while the socket field is still set and closed; the field is cleared only
		// when its close throws.
		LogUtil.i("视频socket关闭"+(closedSocket != null && closedSocket.isClosed()));

	}

}
