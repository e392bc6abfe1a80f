package com.galravio.bysk_weimai.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_weimai.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Socket thread that posts connect, error and received-line events to the handler; received text
 * goes out as RECEIVE_DATA with the line as obj.
 */
@Deprecated
public class Client extends Thread {
	private Socket socket;// 定义套接字
	private Handler handler;
	private String address;
	private int port;
	public static final int CONNECT_SUCCESS = 0;
	public static final int CONNECT_ERROR = 1;
	public static final int RECEIVE_DATA = 2;
	public static final int CONNECT_CLOSE = 5;
	private PrintWriter pw;// 缓冲字符输出流,带自动刷新功能
	private BufferedReader br;// 字符输入流

	private boolean flag = true;

	public Client(Handler _handler, String address, int port) {
		super();
		handler = _handler;
		this.address = address;
		this.port = port;
	}

	public void setHandler(Handler _handler) {
		handler = _handler;
	}

	public void run() {
		try {

			socket = new Socket(address, port); // 连接服务器
			LogUtil.i("连接服务器成功!");
			handler.sendEmptyMessage(CONNECT_SUCCESS);
			// The loop checks the interrupt flag; close() also closes the socket so a thread
			// blocked in readLine() is released.
			// One writer and reader wrap the socket streams for the whole connection.
			pw = new PrintWriter(socket.getOutputStream(), true);
			br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			while (!interrupted()) {
				String result = br.readLine();
				// readLine() returns null at end of stream; the close is reported and the loop ends.
				if (result != null) {
					dataComing(result);
				} else {
					handler.sendEmptyMessage(CONNECT_CLOSE);
					break;
				}
			}

		} catch (IOException e) {
			System.out.println("连接服务器失败!");
			handler.sendEmptyMessage(CONNECT_ERROR);
			e.printStackTrace();
		} finally {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void close() {
		this.interrupt();
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送消息到服务器
	 * 
	 * @param msg
	 *            消息内容
	 * @return true：发送成功 false：发送失败
	 */
	public boolean send(String msg) {
		boolean successed = false;
		if (pw != null) {

			pw.println(msg);
			pw.flush();// 刷新流中的数据，把数据强制推送到端点
			successed = true;
		}
		return successed;
	}

	/**
	 * 从服务器接收到数据
	 * 
	 * @param msg
	 *            接收到的数据
	 */
	private void dataComing(String msg) {
		System.out.println(msg);
		Message message = new Message();
		message.what = RECEIVE_DATA;
		message.obj = msg;
		// 更新主线程对应控件
		handler.sendMessage(message);
	}
}
