/*
 * A thread that connects by TCP to the given address and port and reports success or failure to a
 * Handler. It then reads the server's text line by line and posts each line as a RECEIVE_DATA
 * message whose obj is the String. send() writes a line back once run() has created the writer.
 */
package com.galravio.bysk_yueshan.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_yueshan.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

//单线程TCP socket连接
@Deprecated
public class Client extends Thread {
	//连接服务器成功
	public static final int CONNECT_SUCCESS = 0;
	//连接服务器失败
	public static final int CONNECT_ERROR = 1;
	//接收服务器传来的数据
	public static final int RECEIVE_DATA = 2;
	public static final int CONNECT_CLOSE = 5;//连接关闭
	private Handler handler ;
	private Socket socket ;
	private BufferedReader br;
	private PrintWriter pw;
	private boolean flag = true;
	private String address;
	private int port;
	
	public Client(Handler handler,String address, int port) {
		super();
		this.handler = handler;
		this.address = address;
		this.port = port;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}


	@Override
	public void run() {
		try {
			 socket = new Socket(address, port);
			
			LogUtil.i("连接服务器成功!");
			handler.sendEmptyMessage(CONNECT_SUCCESS);
			pw = new PrintWriter(socket.getOutputStream(), true);
			/** 获取网络输入流 **/
			br = new BufferedReader(new InputStreamReader(
			socket.getInputStream()));
			// readLine blocks, so an interrupt alone is seen only after the next line arrives;
			// close() closes the socket, which makes the read throw and ends the loop through the
			// catch, which posts CONNECT_ERROR.
			while (true && !interrupted()) {
				String data = br.readLine();// 回传数据
				if(data!=null){
					//如果有数据传进来的话
					dataComing(data);	
				}else{
					// A null line means the server closed its side, so the loop ends and the
					// socket is closed with no message to the handler.
					break;
				}
			}
		} catch (IOException e) {
			System.out.println("连接服务器失败!");
			handler.sendEmptyMessage(CONNECT_ERROR);
			e.printStackTrace();
		} finally{
			try {
				if(socket!=null){
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Sets the interrupt flag and closes the socket, which also ends a read that is waiting for a line.
	 */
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
	 * Returns false until run() has created the writer; true means only that the line was handed
	 * to the PrintWriter, which does not throw on write errors.
	 */
	public boolean send(String dataText) {
		if(pw != null){
			pw.println(dataText);
			pw.flush();
			return true;
		}else{
			return false;
		}
	}
	
	private void dataComing(String msg){
		System.out.println(msg);
		/** 创建消息 **/
		Message msgMessage = new Message();
		msgMessage.what = RECEIVE_DATA;
		msgMessage.obj = msg;
		/** 把从网络上获取到的数据通过Handler传送给主线程 **/
		handler.sendMessage(msgMessage);
	}
}
