/*
 * Runs as a thread that opens a TCP socket to the given address and port and reports
 * CONNECT_SUCCESS or CONNECT_ERROR to the Handler. It then forwards each text line it reads as a
 * RECEIVE_DATA message until the stream ends or the thread is interrupted. send works only after
 * run has created the writer.
 */
package com.galravio.bysk_5gyunsp.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_5gyunsp.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * 安卓客户端连接类
 */
@Deprecated
public class Client extends Thread {
	private Socket			socket;
	private BufferedReader	br;
	private PrintWriter		pw;
	private Handler			handler;
	private String			address;
	private int				port;

	public Client(Handler handler, String address,int port) {
		this.handler = handler;
		this.address = address;
		this.port = port;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public static final int	CONNECT_SUCCESS	= 0;
	public static final int	CONNECT_ERROR	= 1;
	public static final int	RECEIVE_DATA	= 2;
	public static final int	CONNECT_CLOSE	= 5;
	private boolean			flag			= true;

	@Override
	public void run() {
		try {

			// Connecting blocks this thread; any failure goes to the catch and is reported as
			// CONNECT_ERROR.
			socket = new Socket(address,port);
			LogUtil.i("连接服务器成功!");
			handler.sendEmptyMessage(CONNECT_SUCCESS);
			pw = new PrintWriter(socket.getOutputStream(), true);
			br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// readLine still blocks regardless of the interrupt flag, so close() also closes the
			// socket to end the wait.
			while (!interrupted()) {
				String line = br.readLine();
				// A null line means the server closed the stream; the loop ends and finally closes
				// the socket.
				if (line == null) {
					break;
				}
				dataComing(line);
			}

		} catch (IOException e) {
			System.out.println("连接服务器失败!");
			handler.sendEmptyMessage(CONNECT_ERROR);
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void close() {
		interrupt();
		// Closing the socket makes a blocked readLine throw, which run reports as CONNECT_ERROR.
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
	 * 发送数据包
	 * 
	 * @param message
	 */
	public boolean send(String message) {
		// True only means the line reached the PrintWriter, which hides write errors rather than
		// throwing them.
		boolean isSend = false;
		if (pw != null) {
			pw.println(message);
			pw.flush();
			isSend = true;
		}
		return isSend;

	}

	/**
	 * 接收到的数据
	 * 
	 * @param str
	 */

	private void dataComing(String str) {
		System.out.println(str);
		Message msg = new Message();
		msg.what = RECEIVE_DATA;
		msg.obj = str;
		handler.sendMessage(msg);
	}

}
