/*
 * Stand-in for the desktop program ("PC or Mac") that the app talks to over TCP. It is not
 * available, so this small working replacement speaks the app's socket protocol as the app's own
 * code defines it (SocketManager, FileSocketManager, DiscoveryHelper): commands are writeUTF
 * strings on the control connection, file bytes go over a second port that the sending side
 * announces. It listens on 127.0.0.1 only.
 *
 * Run: java desktop.DesktopPeer [port, default 49876] [folder, default desktop-files]
 * (with Gson on the class path; the README shows the Maven command). Received files and texts are
 * stored in the folder; typing a path on standard input offers that file or folder to the phone,
 * and when the phone asks to send files, the line typed next (y or n) accepts or refuses them.
 */
package desktop;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public class DesktopPeer {

    private static final int BLOCK_SIZE = 8192;

    private final String name;
    private final File folder;
    private final ServerSocket server;
    private volatile BooleanSupplier answer = () -> true;
    private volatile long bytesPerSecond = Long.MAX_VALUE;
    /** The control connection of the phone that established the latest connection. */
    private final AtomicReference<DataOutputStream> session = new AtomicReference<>();
    /** What the phone sent: its ddp packet, texts and the names of the files stored. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public DesktopPeer(String name, int port, File folder) throws IOException {
        this.name = name;
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptConnections, "desktop-peer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 49876;
        File folder = new File(args.length > 1 ? args[1] : "desktop-files");
        DesktopPeer peer = new DesktopPeer("Desktop", port, folder);
        System.out.println("Desktop peer on 127.0.0.1:" + port + ", files in " + folder.getAbsolutePath());
        // While the phone waits for an answer to its request, the next line typed is that answer.
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        AtomicBoolean asking = new AtomicBoolean();
        peer.setAnswer(() -> {
            asking.set(true);
            System.out.println("The phone asks to send files. Accept? (y/n)");
            try {
                return answers.take().toLowerCase().startsWith("y");
            } catch (InterruptedException e) {
                return false;
            } finally {
                asking.set(false);
            }
        });
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (asking.get()) {
                answers.add(line.trim());
            } else if (!line.isBlank()) {
                try {
                    peer.offer(List.of(new File(line.trim())));
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    /** Limits how fast it takes in file bytes, as a slower network would; unlimited unless set. */
    public void setBytesPerSecond(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** How the desktop's user answers a phone's file transfer request; every request is accepted unless set. */
    public void setAnswer(BooleanSupplier answer) {
        this.answer = answer;
    }

    public void close() throws IOException {
        server.close();
    }

    private void acceptConnections() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread handler = new Thread(() -> serve(socket), "desktop-peer-control");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        DataOutputStream out = null;
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                String message = in.readUTF();
                if (message.equals("connection_check")) {
                    JsonObject packet = new JsonObject();
                    packet.addProperty("deviceName", name);
                    packet.addProperty("endpointId", "desktop-" + getPort());
                    packet.addProperty("deviceId", "desktop-id-" + getPort());
                    JsonObject reply = new JsonObject();
                    reply.addProperty("ddp_packet", packet.toString());
                    write(out, reply.toString());
                } else if (message.equals("establish_connection")) {
                    session.set(out);
                    write(out, "connection_established");
                } else if (message.contains("ddp_packet") || message.contains("text_payload")) {
                    received.add(message);
                    if (message.contains("text_payload")) {
                        Files.writeString(new File(folder, "texts.txt").toPath(), message + "\n",
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                } else if (message.contains("file_transfer_request")) {
                    if (answer.getAsBoolean()) {
                        ServerSocket fileServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                        JsonObject port = new JsonObject();
                        port.addProperty("fileTransferPort", fileServer.getLocalPort());
                        JsonObject reply = new JsonObject();
                        reply.add("file_transfer_accepted", port);
                        inBackground(() -> receiveFiles(fileServer));
                        write(out, reply.toString());
                    } else {
                        write(out, "file_transfer_rejected");
                    }
                } else if (message.equals("file_transfer_rejected") || message.equals("insufficient_storage")) {
                    received.add(message);
                } else if (message.equals("disconnect")) {
                    return;
                }
            }
        } catch (IOException e) {
            // The phone closed the connection.
        } finally {
            // Only this connection's session ends; a phone that connected again keeps its own.
            session.compareAndSet(out, null);
        }
    }

    private static void write(DataOutputStream out, String message) throws IOException {
        synchronized (out) {
            out.writeUTF(message);
            out.flush();
        }
    }

    private static void inBackground(ThrowingRunnable task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // The other side went away; the transfer ends here.
            }
        }, "desktop-peer-files");
        thread.setDaemon(true);
        thread.start();
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The phone sends: application_file, then the bytes it was asked for; or file_not_found. */
    private void receiveFiles(ServerSocket fileServer) throws Exception {
        try (fileServer; Socket socket = fileServer.accept();
             DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            while (true) {
                String message;
                try {
                    message = in.readUTF();
                } catch (EOFException e) {
                    return;
                }
                if (message.contains("application_file")) {
                    JsonObject info = JsonParser.parseString(JsonParser.parseString(message).getAsJsonObject()
                            .get("application_file").getAsString()).getAsJsonObject();
                    String relativePath = info.get("relativePath").getAsString();
                    File target = new File(relativePath.equals("NA") ? folder : new File(folder, relativePath),
                            info.get("fileName").getAsString());
                    if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        return;
                    }
                    long total = info.get("totalBytes").getAsLong();
                    long held = target.exists() ? target.length() : 0;
                    if (held >= total) {
                        write(out, "skip");
                        continue;
                    }
                    JsonObject negotiation = new JsonObject();
                    negotiation.addProperty("fileOffset", held);
                    negotiation.addProperty("fileLength", total - held);
                    JsonObject reply = new JsonObject();
                    reply.add("negotiate_payload", negotiation);
                    write(out, reply.toString());
                    target.getParentFile().mkdirs();
                    long start = System.nanoTime();
                    try (FileOutputStream file = new FileOutputStream(target, true)) {
                        byte[] buffer = new byte[BLOCK_SIZE];
                        for (long left = total - held, taken = 0; left > 0; ) {
                            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                            if (n == -1) {
                                return;
                            }
                            file.write(buffer, 0, n);
                            left -= n;
                            taken += n;
                            long due = taken * 1000 / bytesPerSecond - (System.nanoTime() - start) / 1_000_000;
                            if (due > 0) {
                                Thread.sleep(due);
                            }
                        }
                    }
                    target.setLastModified(info.get("lastModifiedTime").getAsLong());
                    received.add(target.getName());
                    write(out, "next");
                } else if (message.contains("file_not_found")) {
                    write(out, "next");
                }
            }
        }
    }

    /**
     * Offers files and folders to the connected phone: file_transfer_request with the port the
     * bytes will be served on; once the phone connects there and accepts, each file's description
     * follows, then the bytes that the phone's negotiate_payload asks for.
     */
    public void offer(List<File> files) throws Exception {
        DataOutputStream control = session.get();
        if (control == null) {
            throw new IOException("No phone is connected");
        }
        List<JsonObject> payloads = new ArrayList<>();
        long totalBytes = 0;
        for (File file : files) {
            totalBytes += describe(file, file.isDirectory() ? file.getName() + "/" : "NA", payloads);
        }
        ServerSocket fileServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        JsonObject request = new JsonObject();
        request.addProperty("totalFiles", payloads.size());
        request.addProperty("totalBytes", totalBytes);
        request.addProperty("fileTransferPort", fileServer.getLocalPort());
        JsonObject message = new JsonObject();
        message.add("file_transfer_request", request);
        inBackground(() -> sendFiles(fileServer, payloads));
        write(control, message.toString());
    }

    private static long describe(File file, String relativePath, List<JsonObject> payloads) throws Exception {
        long bytes = 0;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children == null ? new File[0] : children) {
                bytes += describe(child, child.isDirectory() ? relativePath + child.getName() + "/" : relativePath, payloads);
            }
            return bytes;
        }
        JsonObject info = new JsonObject();
        info.addProperty("fileName", file.getName());
        info.addProperty("relativePath", relativePath);
        info.addProperty("absolutePath", file.getAbsolutePath());
        info.addProperty("hash", hash(file.getName() + file.length() + file.lastModified()));
        info.addProperty("lastModifiedTime", file.lastModified());
        info.addProperty("totalBytes", file.length());
        info.addProperty("offset", 0);
        payloads.add(info);
        return file.length();
    }

    private static String hash(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void sendFiles(ServerSocket fileServer, List<JsonObject> payloads) throws Exception {
        try (fileServer; Socket socket = fileServer.accept();
             DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            if (!in.readUTF().equals("file_transfer_accepted")) {
                return;
            }
            for (JsonObject info : payloads) {
                File file = new File(info.get("absolutePath").getAsString());
                JsonObject message = new JsonObject();
                if (!file.exists()) {
                    message.addProperty("file_not_found", info.toString());
                    write(out, message.toString());
                    in.readUTF();
                    continue;
                }
                message.addProperty("application_file", info.toString());
                write(out, message.toString());
                String reply = in.readUTF();
                if (reply.contains("negotiate_payload")) {
                    JsonObject negotiation = JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("negotiate_payload");
                    try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
                        source.seek(negotiation.get("fileOffset").getAsLong());
                        byte[] buffer = new byte[BLOCK_SIZE];
                        for (long left = negotiation.get("fileLength").getAsLong(); left > 0; ) {
                            int n = source.read(buffer, 0, (int) Math.min(buffer.length, left));
                            if (n == -1) {
                                break;
                            }
                            out.write(buffer, 0, n);
                            left -= n;
                        }
                        out.flush();
                    }
                    in.readUTF();
                }
            }
        }
    }
}
