/*
 * Runs a file transfer session with a PC over a TCP socket on its own thread. It sends queued
 * payloads when it is the initiator and otherwise receives them into a folder under the downloads
 * directory. Totals, payloads and an optional log id are set before start. run then exchanges
 * writeUTF messages: the sender offers a file, the receiver answers with an offset and length or a
 * skip, and the raw file bytes follow on the same stream. Counters shared by run, the helpers and
 * disconnect feed the progress notification. The session ends when bytesTransferred reaches
 * totalBytes, when the queue runs out, or when an error or cancel calls disconnect.
 */
package com.garvivo.isharelite.manager;

import android.content.Context;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.Configuration;
import com.garvivo.isharelite.constant.DeviceType;
import com.garvivo.isharelite.constant.TransferStatus;
import com.garvivo.isharelite.constant.TransferType;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.model.PayloadInfo;
import com.garvivo.isharelite.network.NetworkHandler;
import com.garvivo.isharelite.util.FileUtils;
import com.garvivo.isharelite.util.IntentUtils;
import com.garvivo.isharelite.util.NotificationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Extends Thread so the whole blocking exchange runs off the caller's thread, while cancel can be
 * called from another one.
 */
public class FileSocketManager extends Thread {

    private DeviceInfo deviceInfo;
    private SocketManager socketManager;
    private int port;
    private boolean isInitiator;
    private Context context;
    private NotificationUtils notificationUtils;
    private DataInputStream in;
    private DataOutputStream out;
    private Socket socket;
    /**
     * Only the initiator polls this queue. Each poll takes the next file to offer, and a null poll
     * ends the session through sendPayloadInfo.
     */
    private Queue<PayloadInfo> payloads = null;
    /**
     * Byte size of the whole session. The session counts as complete once bytesTransferred reaches
     * it.
     */
    private long totalBytes = 0;
    private long totalFiles = 0;
    private long filesTransferred = 0;
    private long filesSkipped = 0;
    private long filesResumed = 0;
    private long filesNotFound = 0;
    /**
     * Counts streamed bytes plus the bytes of files that were resumed, skipped or missing, so it
     * can reach totalBytes without every byte crossing the socket.
     */
    private long bytesTransferred = 0;
    /**
     * Bytes that did not need sending because the receiver already had them, through a resume
     * offset or a skip.
     */
    private long bytesSaved = 0;
    private long transferStartTime = 0;
    /**
     * A value of zero or less makes run create a new transfer log before connecting.
     */
    private long logId;
    private boolean isCancelled;
    /**
     * Holds whatever showFileProgressNotification last returned, which is passed back into the
     * next call.
     */
    private int existingProgress = 0;
    /**
     * Block size in bytes for reading the file when sending and for reading the socket when
     * receiving.
     */
    private int defaultBlockSize = 8192;
    /**
     * Set true at the start of run. Until then disconnect, and so cancel, does nothing.
     */
    private AtomicBoolean isThreadRunning = new AtomicBoolean(false);

    /**
     * Only stores the arguments. No connection is made until the thread is started.
     */
    FileSocketManager(DeviceInfo deviceInfo, SocketManager socketManager, int port,
                      boolean isInitiator, Context context) {
        this.deviceInfo = deviceInfo;
        this.socketManager = socketManager;
        this.port = port;
        this.isInitiator = isInitiator;
        this.context = context;
        notificationUtils = new NotificationUtils();
    }

    void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    void setTotalFiles(long totalFiles) {
        this.totalFiles = totalFiles;
    }

    void setPayloads(Queue<PayloadInfo> payloads) {
        this.payloads = payloads;
    }

    void setLogId(long logId) {
        this.logId = logId;
    }

    /**
     * Ends the session: it refreshes the progress notification one last time, sets availability
     * back, records completion or shows a cancel or failure notice, and then closes the streams
     * and the socket.
     */
    void disconnect() {
        // The flag is checked and cleared in one step, so only the first call does the work, even
        // when cancel and run's finally call this at once. Clearing the flag also ends the run loop.
        if (isThreadRunning.compareAndSet(true, false)) {
            existingProgress = notificationUtils.showFileProgressNotification(context,
                    deviceInfo.getEndpointId(), deviceInfo.getFileProgressNotificationId(),
                    totalBytes, bytesTransferred, totalFiles, filesSkipped, filesResumed,
                    filesNotFound, bytesSaved, existingProgress, transferStartTime);
            // Reverses the changeDeviceAvailability(socketManager, true) call made at the start of
            // run.
            new NetworkHandler().changeDeviceAvailability(socketManager, false);
            Timber.d("Disconnecting file socket");
            Timber.d("bytesTransferred: %d, totalBytes: %d, filesSkipped: %d, filesNotFound: %d", bytesTransferred,
                    totalBytes, filesSkipped, filesNotFound);
            // Completion is judged only by the byte count, so a cancel that arrives after the last
            // byte was counted still marks the log COMPLETED.
            if (bytesTransferred >= totalBytes) {
                TransferLogManager.updateTransferStatus(logId, TransferStatus.COMPLETED, context);
            } else {
                if (isCancelled) {
                    NotificationUtils.showGeneralNotification(context.getResources()
                                    .getString(R.string.transfer_cancelled),
                            context.getResources().getString(R.string.unable_to_complete_file_transfer),
                            deviceInfo.getFileProgressNotificationId(), context
                    );
                } else {
                    NotificationUtils.showGeneralNotification(context.getResources()
                                    .getString(R.string.file_transfer_failed),
                            context.getResources().getString(R.string.file_transfer_error),
                            deviceInfo.getFileProgressNotificationId(), context
                    );
                }
            }
            // Closing the socket makes a readUTF blocked in run fail with an exception, which ends
            // the loop when the cancel comes from another thread.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                if (socket != null && socket.isConnected())
                    socket.close();
                if(!this.isInterrupted()) {
                    Timber.d("Interrupting thread");
                    this.interrupt();
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    public void cancel() {
        // The flag must be set before disconnect so that the cancelled notice is chosen over the
        // failure one.
        isCancelled = true;
        disconnect();
    }

    @Override
    public void run() {
        PayloadInfo payloadInfo = null;
        boolean isNextFileToTransfer = false;
        try {
            // Availability and the running flag are set before the socket opens, so if connecting
            // throws, the disconnect in the finally block still runs fully and reports failure.
            new NetworkHandler().changeDeviceAvailability(socketManager, true);
            isThreadRunning.set(true);
            // Keeps a log id passed in through setLogId; otherwise it creates the log from the
            // totals and payloads set before start.
            if (logId <= 0) {
                logId = maintainLogs();
            }
            socket = new Socket(deviceInfo.getDeviceIp(), port);
            if (socket.isConnected()) {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                // The receiver speaks first with an acceptance, while the initiator offers its
                // first file at once.
                if (!isInitiator) {
                    sendCommand("file_transfer_accepted");
                } else {
                    payloadInfo = payloads.poll();
                    sendPayloadInfo(payloadInfo);
                }
                // Runs until disconnect clears the flag, either from this thread when the byte
                // total is reached or the queue is empty, or from cancel.
                while (isThreadRunning.get()) {
                    // the previous message negotiated a file, so its bytes follow on the stream
                    if (isNextFileToTransfer) {
                        isNextFileToTransfer = false;
                        receivePayload(payloadInfo);
                        // Asks the sender for its next offer once this file's bytes are consumed.
                        sendCommand("next");
                        continue;
                    }
                    // Each pass reads one writeUTF message, whose length prefix limits it to 65535
                    // encoded bytes. JSON messages are matched by a key found anywhere in the
                    // text, and plain commands by exact match.
                    String inputMessage = in.readUTF();
                    Timber.d("Input message: %s", inputMessage);
                    // Receiver side: a file offer from the sender.
                    if (inputMessage.contains("application_file")) {
                        JSONObject jsonObject = new JSONObject(inputMessage);
                        String fileInfo = jsonObject.getString("application_file");
                        payloadInfo = new PayloadInfo();
                        payloadInfo.deserialize(fileInfo);
                        FileUtils.negotiatePayload(payloadInfo, context);
                        // After negotiatePayload, the offset counts as bytes already held. A total
                        // of zero means nothing is left to receive, so the file is skipped.
                        bytesTransferred += payloadInfo.getOffset();
                        bytesSaved += payloadInfo.getOffset();
                        if (payloadInfo.getTotalBytes() == 0) {
                            filesSkipped++;
                            sendCommand("skip");
                            // The skip may complete the byte total, which ends the session without
                            // waiting for another message.
                            if (bytesTransferred >= totalBytes) {
                                disconnect();
                            }
                        } else {
                            if (payloadInfo.getOffset() > 0) {
                                filesResumed++;
                            }
                            // Marks that the raw bytes follow this reply, so the next pass reads
                            // them before any further message.
                            isNextFileToTransfer = true;
                            jsonObject = new JSONObject();
                            JSONObject fileData = new JSONObject();
                            fileData.put("fileOffset", payloadInfo.getOffset());
                            fileData.put("fileLength",
                                    payloadInfo.getTotalBytes());
                            jsonObject.put("negotiate_payload", fileData);
                            sendCommand(jsonObject.toString());
                        }
                    } else if (inputMessage.equals("next")) {
                        payloadInfo = payloads.poll();
                        sendPayloadInfo(payloadInfo);
                    } else if (inputMessage.equals("skip")) {
                        filesSkipped++;
                        bytesSaved += payloadInfo.getTotalBytes();
                        bytesTransferred += payloadInfo.getTotalBytes();
                        payloadInfo = payloads.poll();
                        sendPayloadInfo(payloadInfo);
                    } else if (inputMessage.contains("file_not_found")) {
                        filesNotFound++;
                        JSONObject jsonObject = new JSONObject(inputMessage);
                        String fileInfo = jsonObject.getString("file_not_found");
                        payloadInfo = new PayloadInfo();
                        payloadInfo.deserialize(fileInfo);
                        bytesTransferred += payloadInfo.getTotalBytes();
                        if (bytesTransferred >= totalBytes) {
                            disconnect();
                        } else {
                            sendCommand("next");
                        }
                    } else if (inputMessage.contains("negotiate_payload")) {
                        JSONObject jsonObject = new JSONObject(inputMessage);
                        JSONObject fileData = jsonObject.getJSONObject("negotiate_payload");
                        long fileOffset = fileData.getLong("fileOffset");
                        long fileLength = fileData.getLong("fileLength");
                        bytesTransferred += fileOffset;
                        bytesSaved += fileOffset;
                        // An offset equal to the full size means the receiver already has the
                        // whole file, so no bytes are sent and the next file is offered.
                        if (fileOffset == payloadInfo.getTotalBytes()) {
                            filesSkipped++;
                            payloadInfo = payloads.poll();
                            sendPayloadInfo(payloadInfo);
                        } else {
                            if (fileOffset > 0) {
                                filesResumed++;
                            }
                            payloadInfo.setOffset(fileOffset);
                            payloadInfo.setTotalBytes(fileLength);
                            // For example, with a 1000-byte file and an offset of 400, 400 is
                            // counted as saved and transferred, then sendPayload seeks to 400 and
                            // streams the last 600 bytes, bringing this file's count to 1000.
                            sendPayload(payloadInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the peer closing the stream during readUTF, ends the loop
            // here, and finally disconnects.
            Timber.e(e);
        } finally {
            disconnect();
        }
    }

    /**
     * Offers one file, or ends the session when the queue returned null. A file whose name, length
     * or modification time no longer give the stored hash is reported as not found, the same as a
     * missing one.
     */
    private void sendPayloadInfo(PayloadInfo payloadInfo) {
        if (payloadInfo != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                File file = new File(payloadInfo.getAbsolutePath());
                if (file.exists()) {
                    String fileHash = FileUtils.computeHash(file.getName(),
                            String.valueOf(file.length()),
                            String.valueOf(file.lastModified())
                    );
                    if (fileHash.equals(payloadInfo.getHash())) {
                        jsonObject.put("application_file", payloadInfo.serialize());
                    } else {
                        jsonObject.put("file_not_found", payloadInfo.serialize());
                        // The bytes are counted right away so the byte total can still be reached
                        // without sending them.
                        bytesTransferred += payloadInfo.getTotalBytes();
                        filesNotFound++;
                    }
                } else {
                    jsonObject.put("file_not_found", payloadInfo.serialize());
                    bytesTransferred += payloadInfo.getTotalBytes();
                    filesNotFound++;
                }
                // Write errors are only logged, so run goes on to wait for a reply.
                out.writeUTF(jsonObject.toString());
                out.flush();
            } catch (Exception e) {
                Timber.e(e);
            }
        } else {
            disconnect();
        }
    }

    /**
     * Streams the file from the negotiated offset to its end in blocks, flushing and refreshing
     * the progress after each one.
     */
    private void sendPayload(PayloadInfo payloadInfo) throws Exception {
        RandomAccessFile randomAccessFile = null;
        try {
            // The start time is taken on the first streamed file only and is used by every later
            // progress update.
            if (transferStartTime == 0) {
                transferStartTime = System.currentTimeMillis();
            }
            File file = new File(payloadInfo.getAbsolutePath());
            if (out != null && file.exists()) {
                int n;
                byte[] buffer = new byte[defaultBlockSize];
                randomAccessFile = new RandomAccessFile(file, "r");
                randomAccessFile.seek(payloadInfo.getOffset());
                while ((n = randomAccessFile.read(buffer)) != -1) {
                    bytesTransferred += n;
                    out.write(buffer, 0, n);
                    out.flush();
                    existingProgress = notificationUtils.showFileProgressNotification(context,
                            deviceInfo.getEndpointId(), deviceInfo.getFileProgressNotificationId(),
                            totalBytes, bytesTransferred, totalFiles, filesSkipped, filesResumed,
                            filesNotFound, bytesSaved, existingProgress, transferStartTime);
                }
                randomAccessFile.close();
                filesTransferred++;
                // Ends the session from this thread once the last byte is counted, so the loop
                // stops without waiting for another message from the receiver.
                if (bytesTransferred >= totalBytes) {
                    disconnect();
                }
            }
        } finally {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
    }

    /**
     * Reads exactly the negotiated number of bytes into a hash-named temporary file under the
     * app's folder in the downloads directory, then renames it to the real file name.
     */
    private void receivePayload(PayloadInfo payloadInfo) throws Exception {
        FileOutputStream fout = null;
        try {
            int n;
            String filePath = null;
            String tempFilePath = null;
            String relativePath = payloadInfo.getRelativePath();
            long chunk = payloadInfo.getTotalBytes();
            if (transferStartTime == 0) {
                transferStartTime = System.currentTimeMillis();
            }
            String parentFolder = Configuration.DOWNLOADS_DIR + "/Nearby/" +
                    context.getResources().getString(R.string.app_name);
            File file = new File(parentFolder);
            if (!file.exists()) {
                file.mkdirs();
            }
            File baseDir = new File(parentFolder);
            // A relative path of NA puts the file directly in the base folder, while any other
            // path is added below it.
            if (relativePath.equalsIgnoreCase("NA")) {
                filePath = parentFolder + "/" + payloadInfo.getFileName();
                tempFilePath = parentFolder + "/" + payloadInfo.getHash();
            } else {
                parentFolder += "/" + relativePath;
                file = new File(parentFolder);
                // A folder that resolves outside the base folder aborts with an IOException, which
                // run turns into a failed session.
                if (!isWithinFolder(baseDir, file)) {
                    throw new IOException("Invalid relative path: " + relativePath);
                }
                if (!file.exists()) {
                    file.mkdirs();
                }
                tempFilePath = parentFolder + payloadInfo.getHash();
                filePath = parentFolder + payloadInfo.getFileName();
            }
            // Both final paths are checked as well, since the file name and hash come from the
            // sender's message.
            if (!isWithinFolder(baseDir, new File(filePath))
                    || !isWithinFolder(baseDir, new File(tempFilePath))) {
                throw new IOException("Invalid file path: " + filePath);
            }
            byte[] buffer = new byte[defaultBlockSize];
            // data is written under the hash name and renamed once complete
            fout = new FileOutputStream(tempFilePath, true);
            while (chunk > 0) {
                // Never asks for more than this file's remaining bytes, so the next message on the
                // stream is left unread. For example, 10000 bytes are read as at most 8192 and
                // then at most 1808.
                n = in.read(buffer, 0, (int) Math.min(defaultBlockSize, chunk));
                // A closed stream stops the loop early and leaves chunk above zero, so no rename
                // happens.
                if (n == -1) {
                    break;
                }
                bytesTransferred += n;
                fout.write(buffer, 0, n);
                existingProgress = notificationUtils.showFileProgressNotification(context,
                        deviceInfo.getEndpointId(), deviceInfo.getFileProgressNotificationId(),
                        totalBytes, bytesTransferred, totalFiles, filesSkipped, filesResumed,
                        filesNotFound, bytesSaved, existingProgress, transferStartTime);
                chunk -= n;
            }
            filesTransferred++;
            fout.close();
            // Only a fully received file is renamed and given the sender's modification time. A
            // partial file stays under its hash name.
            if (chunk <= 0) {
                File tempFile = new File(tempFilePath);
                File currentFile = new File(filePath);
                if (tempFile.exists()) {
                    boolean isRenamed = tempFile.renameTo(currentFile);
                    boolean fileModified = currentFile.setLastModified(payloadInfo.getLastModifiedTime());
                    Timber.d("File renamed: %b", isRenamed);
                    Timber.d("File last access date modified: %b", fileModified);
                    // When the session holds a single file, that file is opened once it is in
                    // place.
                    if (totalFiles == 1 && isRenamed) {
                        new IntentUtils(context).openMedia(filePath);
                    }
                }
            }
            if (bytesTransferred >= totalBytes) {
                disconnect();
            }
        } finally {
            if (fout != null) {
                fout.close();
            }
        }
    }

    /**
     * Compares canonical paths, so '..' segments are resolved first. The base plus a separator is
     * required as the prefix, so /data/app2 does not count as inside /data/app.
     */
    private static boolean isWithinFolder(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath)
                || targetPath.startsWith(basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator);
    }

    /**
     * Errors are logged and not rethrown, so a failed write does not stop run by itself.
     */
    private void sendCommand(String command) {
        try {
            if (out != null) {
                out.writeUTF(command);
                out.flush();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Records the session as outgoing for the initiator and incoming otherwise, always with the PC
     * device type. payloads is passed as it stands and stays null unless setPayloads was called.
     */
    private long maintainLogs() {
        long id;
        if (isInitiator) {
            id = TransferLogManager.addLog(deviceInfo.getEndpointId(), payloads,
                    totalBytes, totalFiles, TransferType.OUTGOING, DeviceType.PC, context);
        } else {
            id = TransferLogManager.addLog(deviceInfo.getEndpointId(), payloads,
                    totalBytes, totalFiles, TransferType.INCOMING, DeviceType.PC, context);
        }
        return id;
    }
}
