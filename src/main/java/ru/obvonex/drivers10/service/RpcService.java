/*
 * Runs a TCP server on port 15000 that lets local apps send zero-byte-terminated requests to the
 * application's driver processing and get the latest result back, also zero-terminated. Binding
 * the service starts the server thread, and destroying it closes both sockets and waits for that
 * thread to end. The thread serves one client at a time. The last result is kept in a field, so a
 * "getLastResult" request replays it without processing anything. A call to a method that drops
 * the device link closes the sockets, and a fresh server socket is then opened.
 */
package ru.obvonex.drivers10.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class RpcService extends Service {
    /**
     * A "methodCall" request naming any of these closes the client and server sockets before the
     * call is processed, so its result is only available later through "getLastResult".
     */
    private static final String[] METHODS_CONNECTION_LOST = {"libfptr_init_device", "libfptr_device_reboot",
            "libfptr_flash_firmware", "libfptr_enter_serial_number"};

    private RpcServiceBinder binder = new RpcServiceBinder();
    public class RpcServiceBinder extends Binder {
        public RpcService getService() {
            return RpcService.this;
        }
    }

    private Thread serverThread = new SocketServerThread();
    /**
     * Returned for "getLastResult" until the first processed request replaces it.
     */
    private Result lastResult = new Result(241, "Сервис Android был перезапущен", "");

    @Override
    public IBinder onBind(Intent intent) {
        // A Thread object can be started only once, so this relies on one bind per service
        // instance.
        serverThread.start();
        return binder;
    }

    @Override
    public void onDestroy() {
        // The overridden interrupt closes the sockets, which unblocks accept or read so that join
        // can return.
        serverThread.interrupt();
        try {
            serverThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private class SocketServerThread extends Thread {
        private ServerSocket serverSocket;
        private Socket clientSocket;

        @Override
        public void interrupt() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.interrupt();
        }

        /**
         * Collects bytes up to the first zero byte and decodes them as UTF-8 without the
         * terminator, so 'a','b',0 gives "ab". It returns null on end of stream or an I/O error,
         * which run treats as the client leaving.
         */
        private String readAll(InputStream is) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                for (int data = is.read(); data != '\0'; data = is.read()) {
                    if (data == -1) {
                        return null;
                    }
                    buffer.write(data);
                }
                byte[] utf8 = buffer.toByteArray();
                return new String(utf8, 0, utf8.length, Charset.forName("utf8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void run() {
            try {
                // only apps on this device: the port is not open to the network
                serverSocket = new ServerSocket(15000, 1, InetAddress.getLoopbackAddress());
                while (!this.isInterrupted()) {
                    clientSocket = serverSocket.accept();
                    clientSocket.setTcpNoDelay(true);
                    try {
                        while (true) {
                            OutputStream os = clientSocket.getOutputStream();
                            String request = readAll(clientSocket.getInputStream());
                            if (request == null) {
                                clientSocket.close();
                                break;
                            }
                            else if (!request.equals("getLastResult")) {
                                // Catch driver reboot / connection lost messages and reboot as well
                                try {
                                    // A parse failure or a missing "type" or "methodName" field is
                                    // swallowed, so the request still reaches processJson.
                                    JsonObject jsonRequest = JsonParser.parseString(request).getAsJsonObject();
                                    if (jsonRequest.get("type").getAsString().equals("methodCall")
                                            && Arrays.asList(RpcService.METHODS_CONNECTION_LOST).contains(jsonRequest.get("methodName").getAsString())) {
                                        clientSocket.close();
                                        serverSocket.close();
                                    }
                                }
                                catch (Exception ignore) {

                                }
                                lastResult = ((CustomApplication)getApplication()).service().processJson(request);
                            }
                            // This is true only after a link-dropping call. The loop then reopens
                            // the listener and goes back to accept without answering this client.
                            if (clientSocket.isClosed()) {
                                // Connection was reset
                                serverSocket = new ServerSocket(15000, 1, InetAddress.getLoopbackAddress());
                                break;
                            }
                            // Both processed requests and "getLastResult" get the current
                            // lastResult here.
                            os.write(lastResult.toString().getBytes(Charset.forName("UTF-8")));
                            os.write('\0');
                            os.flush();
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                        // Only this client's session ends, and the outer loop waits for the next
                        // connection.
                        clientSocket.close();
                    }
                }
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if(serverSocket != null)
                        serverSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
