// Stand-in for the TCP server that EveDynCatch bridges its Bluetooth data to (the real one can't be had here).
// Run: java stubs/TcpServer.java PORT
// Listens on 127.0.0.1:PORT, prints each chunk the app sends in hex, and sends the app the bytes of each line typed
// on standard input, written in hex ("FE 00 05 79 01 01 80 EF").
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer {
    private static volatile OutputStream client;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Thread typed = new Thread(TcpServer::sendTypedLines);
        typed.setDaemon(true);
        typed.start();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connected: " + socket.getRemoteSocketAddress());
                    client = socket.getOutputStream();
                    InputStream in = socket.getInputStream();
                    byte[] buf = new byte[1024];
                    for (int n; (n = in.read(buf)) >= 0; ) {
                        StringBuilder hex = new StringBuilder("received:");
                        for (int i = 0; i < n; i++) hex.append(String.format(" %02X", buf[i]));
                        System.out.println(hex);
                    }
                } catch (Exception e) {
                    System.out.println("connection ended: " + e.getMessage());
                }
                client = null;
                System.out.println("disconnected");
            }
        }
    }

    private static void sendTypedLines() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty()) continue;
                byte[] data = new byte[parts.length];
                for (int i = 0; i < parts.length; i++) data[i] = (byte) Integer.parseInt(parts[i], 16);
                OutputStream out = client;
                if (out == null) {
                    System.out.println("no app connected");
                    continue;
                }
                out.write(data);
                out.flush();
                System.out.println("sent " + data.length + " bytes");
            }
        } catch (Exception e) {
            System.out.println("input ended: " + e.getMessage());
        }
    }
}
