/*
 * Holds the fields of one exchange message and turns them into the body bytes that Connection
 * frames, and back again. toBytes and fromBytes walk the same field order, which is the only
 * contract between sender and receiver, so a field added to one must be added at the same place in
 * the other. Type, session id and the stop flag are fixed at construction. The other four strings
 * are set afterwards.
 */
package ru.fenrebex.dpo.exchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * One message of the TCP exchange. Its body on the wire is: type, session id, stop flag, auth
 * code, request id, error, error description; each string is a presence flag and, when present,
 * an int length and the UTF-8 bytes.
 */
public class Message {

    private final MessageType type;
    private final String sessionId;
    private final boolean stop;
    /**
     * These four strings and the session id may be null: writeString sends a single false byte and
     * readString turns it back into null, not an empty string.
     */
    private String authCode;
    private String requestId;
    private String error;
    private String errorDesc;

    public Message(MessageType type, String sessionId) {
        this(type, sessionId, false);
    }

    public Message(MessageType type, String sessionId, boolean stop) {
        this.type = type;
        this.sessionId = sessionId;
        this.stop = stop;
    }

    public MessageType getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isStop() {
        return stop;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    /**
     * The body bytes as sent, in Base64, for the logs.
     */
    public String getBase64() {
        try {
            return Base64.getEncoder().encodeToString(toBytes());
        } catch (IOException e) {
            // Not reached: the body is written to memory.
            throw new IllegalStateException(e);
        }
    }

    byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The type travels as its enum constant's name, so renaming a MessageType constant changes
        // the bytes sent. On reading, an unknown name reaches MessageType.valueOf, which throws
        // IllegalArgumentException.
        writeString(out, type == null ? null : type.name());
        writeString(out, sessionId);
        out.writeBoolean(stop);
        writeString(out, authCode);
        writeString(out, requestId);
        writeString(out, error);
        writeString(out, errorDesc);
        out.flush();
        return bytes.toByteArray();
    }

    static Message fromBytes(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String type = readString(in);
        String sessionId = readString(in);
        // The stop flag sits between the session id and the auth code in the body, so it must be
        // read here, before the remaining strings.
        Message msg = new Message(type == null ? null : MessageType.valueOf(type), sessionId, in.readBoolean());
        msg.setAuthCode(readString(in));
        msg.setRequestId(readString(in));
        msg.setError(readString(in));
        msg.setErrorDesc(readString(in));
        return msg;
    }

    /**
     * Example: "SID-1" takes 1 + 4 + 5 = 10 bytes, and "код" takes 1 + 4 + 6, since each Cyrillic
     * letter is two UTF-8 bytes. Null takes one byte.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }
    }

    /**
     * Bytes after the last field are never read, so a body with extra trailing bytes still
     * decodes.
     */
    private static String readString(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
