/*
 * Runs one TCP connection on its own thread. run() connects, posts CONNECT_SUCCESS, then forwards
 * each text line from the server to the handler as RECEIVE_DATA until the stream ends or the
 * thread is interrupted. A connect or read error posts CONNECT_ERROR, and the socket is closed on
 * every exit path. send() writes through the writer that run() builds, and close() stops the loop
 * from another thread.
 */
package com.galravio.bysk_jima.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_jima.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Client
 * 功能描述: socket测试
 */
@Deprecated
public class Client extends Thread {
    private Socket socket;
    private PrintWriter pw;
    private BufferedReader br;

    private Handler handler;
    private String address;
    private int port;
    private boolean flag = true;
    public static final int CONNECT_SUCCESS = 0;
    public static final int CONNECT_ERROR = 1;
    public static final int RECEIVE_DATA = 2;
    public static final int CONNECT_CLOSE = 5;

    public Client(Handler handler, String address, int port) {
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
            // Posted before pw is assigned, so a send() made in immediate response can still
            // return false.
            handler.sendEmptyMessage(CONNECT_SUCCESS);
            pw = new PrintWriter(socket.getOutputStream(), true);
            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // interrupted() also clears the flag, and it is checked only between lines, because a
            // blocked readLine() on a socket is ended by close() closing the socket, not by the
            // interrupt.
            while (!interrupted()) {
                String line = br.readLine();
                if (line != null) {
                    dataComing(line);
                } else {
                    // null means the server closed its side; the loop ends with no message to the
                    // handler.
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("连接服务器失败!");
            handler.sendEmptyMessage(CONNECT_ERROR);
            e.printStackTrace();
        } finally {
            //关闭socket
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
     * Returns false until run() has built the writer; after the socket closes it still returns
     * true, since PrintWriter swallows write errors.
     */
    public boolean send(String string) {
        if (pw != null) {
            pw.println(string);
            pw.flush();
            return true;
        }
        return false;
    }

    private void dataComing(String s) {
        System.out.println(s);
        Message msg = new Message();
        msg.what = RECEIVE_DATA;
        msg.obj = s;
        handler.sendMessage(msg);
    }
}
