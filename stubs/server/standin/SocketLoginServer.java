package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the provider's socket login endpoint on loopback: it reads one JSON command (CMD
 * LOGIN or LOAD_CONFIG with the access token and device data), answers it as the API stand-in
 * answers POST raw and the config endpoint, and closes. Fronts put a payload or TLS before it.
 */
public class SocketLoginServer {
    public static final int PORT = 8890;

    public SocketLoginServer(ApiServer api) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket client = serverSocket.accept()) {
                    JsonObject command = readCommand(client.getInputStream());
                    Map<String, String> params = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : command.entrySet())
                        params.put(entry.getKey(), entry.getValue().getAsString());
                    ApiServer.Reply reply = "LOGIN".equals(params.get("CMD"))
                            ? api.reply("raw", "POST", params) : api.reply(ApiServer.CONFIG_ENDPOINT, "GET", params);
                    client.getOutputStream().write(new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8));
                } catch (IOException | JsonParseException e) {
                    if (serverSocket.isClosed())
                        return;
                }
            }
        }, "SocketLoginServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static JsonObject readCommand(InputStream in) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            read.write(buffer, 0, n);
            try {
                JsonObject command = new Gson().fromJson(read.toString(StandardCharsets.UTF_8), JsonObject.class);
                if (command != null)
                    return command;
            } catch (JsonParseException incomplete) {
                // the rest is still coming
            }
        }
        throw new IOException("no command");
    }
}
