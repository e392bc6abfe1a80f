/*
 * Runs a line-based TCP client on its own thread. run() connects to the given host and port and
 * reports CONNECT_SUCCESS to the Handler. It then reads newline-terminated lines and posts each
 * one as RECEIVE_DATA until the stream ends (CONNECT_CLOSE) or an IOException occurs
 * (CONNECT_ERROR). send() writes through the PrintWriter that run() creates, and close() shuts the
 * socket that the reader thread shares.
 */
package com.galravio.bysk_kgsk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_kgsk.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

@Deprecated
public class Client extends Thread{
	private boolean flag = true;
	//连接服务器成功
	public static final int CONNECT_SUCCESS = 0x000;
	//连接服务器失败
	public static final int CONNECT_ERROR = 0x001;
	//收到服务器数据
	public static final int RECEIVE_DATA = 0x002;
	//接收失败，Socket以及关闭
	public static final int CONNECT_CLOSE = 0x005;
	
	private Handler handler;
	private Socket socket;
	private String address;
	private int port;
	private PrintWriter pw;
	private BufferedReader br;
	public Client(Handler handler,String address,int port){
		this.handler=handler;
		this.address = address;
		this.port = port;
	}
	public void setHandler(Handler handler){
	    this.handler=handler;
	}
	public void run(){
		try {
			socket  = new Socket(address,port);
			LogUtil.i("连接服务器成功!");
			// CONNECT_SUCCESS is posted before pw exists, so a send() made right away from the
			// handler can still return false.
			handler.sendEmptyMessage(CONNECT_SUCCESS);
			pw = new PrintWriter(socket.getOutputStream(), true);  
			br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// interrupt() does not unblock a pending readLine(), so close() also closes the socket,
			// which makes the pending read fail.
			while(!interrupted()){
			    //读取服务器发送的消息  
			    String line = br.readLine();  
			    // readLine() returns null at end of stream; the loop reports the close and exits.
			    if (line != null) { 
			    	dataComing(line);
			    } else {
			    	handler.sendEmptyMessage(CONNECT_CLOSE);
			    	break;
			    }
			}
		}catch(IOException e){
			System.out.println("连接服务器失败!");
			handler.sendEmptyMessage(CONNECT_ERROR);
			e.printStackTrace();
		}finally{
			try {
				if(socket!=null){
				    socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void close(){
		this.interrupt();
		Socket s = socket;
		if(s!=null){
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true as soon as pw exists; PrintWriter reports write errors only through
	 * checkError(), so true does not mean the line reached the server.
	 */
	public boolean send(String msg) {
		boolean result = false;
		if(pw!=null){
			pw.println(msg);  
			pw.flush();
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Each received line goes to the handler as its own Message, with the text in obj.
	 */
	private void dataComing(String msg){
		System.out.println(msg);
		Message msm = new Message();
		msm.what=RECEIVE_DATA;
		msm.obj=msg;
		handler.sendMessage(msm);
	}
	
}
