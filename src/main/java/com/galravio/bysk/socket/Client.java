/*
 * Runs a line-based TCP client on its own thread. run() connects to address and port, posts
 * CONNECT_SUCCESS or CONNECT_ERROR to the handler, then posts each received line as a data message
 * until the stream ends or the thread is interrupted. Other threads call send() to write lines
 * through the writer that run() creates, and close() to interrupt the thread and close the socket.
 * send() returns false until the thread has been started and has connected.
 */
package com.galravio.bysk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

@Deprecated
public class Client extends Thread {
    /**
     * Target of every status and data message. run() posts to it without a null check, so it must
     * be set before start().
     */
    private Handler handler;
    private PrintWriter pw;
    private BufferedReader br;
    private Socket socket;
    private String address;
    private int port;
    private boolean flag = true;

    public final static int CONNECT_SUCCESS = 0;
    public final static int CONNECT_ERROR = 1;
    public final static int RECEIVE_DATA = 2;
    public final static int CONNECT_CLOSE = 5;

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
            handler.sendEmptyMessage(CONNECT_SUCCESS);
            // The loop ends on interrupt or at the end of the stream; close() also closes the socket,
            // which ends a readLine that is waiting.
            // One writer and one reader serve the whole connection.
            pw = new PrintWriter(socket.getOutputStream(), true);
            br = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
            while (!interrupted()) {
                String result = br.readLine();
                if (result != null) {
                    dataComing(result);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("连接服务器失败!");
            // Reached by a failed connect and also by a read that fails later, such as after
            // close(), so CONNECT_ERROR can follow CONNECT_SUCCESS.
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
        interrupt();
        // Reads the field once so that the null check and the close act on the same reference.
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
     * Returns false until run() has built the writer, that is, until the connection is up.
     */
    public boolean send(String msg) {
        if (pw != null) {
            pw.println(msg);
            pw.flush();
            return true;
        } else {
            return false;
        }

    }

    private void dataComing(String msg) {
        System.out.println(msg);
        Message msg2 = new Message();
        // 2 is the value of RECEIVE_DATA. obj holds the line without its line terminator.
        msg2.what = 2;
        msg2.obj = msg;
        handler.sendMessage(msg2);
    }

}
