/*
 * The WebSocket client (RFC 6455) of the DevTools connection to a browser on this machine: the
 * upgrade handshake, masked text frames out, whole text messages in. Several threads send, one
 * reader thread receives.
 */
package com.melvatro.browser.chrome;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

final class DevToolsSocket {

    private final SecureRandom random = new SecureRandom();
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    /**
     * Connects to the port and path the browser wrote to DevToolsActivePort; any answer to the
     * upgrade request but 101 is an IOException.
     */
    DevToolsSocket(final int port, final String path) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
            out = new BufferedOutputStream(socket.getOutputStream(), 65536);
            final byte[] key = new byte[16];
            random.nextBytes(key);
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(key) + "\r\n"
                    + "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // the answer's header ends with an empty line
            final StringBuilder header = new StringBuilder();
            while (header.length() < 4 || !header.substring(header.length() - 4).equals("\r\n\r\n")) {
                final int b = in.read();
                if (b < 0) break;
                header.append((char) b);
            }
            final String status = header.toString().split("\r\n", 2)[0];
            if (!status.matches("HTTP/1\\.1 101\\b.*")) {
                throw new IOException("LayoutEngine.chrome: the DevTools endpoint refused the connection: " + status);
            }
        } catch (final IOException e) {
            close();
            throw e;
        }
    }

    /** Sends one text message as a single masked frame. */
    void sendText(final String text) throws IOException {
        sendFrame(0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void sendFrame(final int opcode, final byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        // the length in 7 bits, or 126 and 16 bits, or 127 and 64 bits, with the mask bit set
        if (payload.length < 126) {
            out.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            out.write(0x80 | 126);
            out.write(payload.length >>> 8);
            out.write(payload.length);
        } else {
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) payload.length >>> shift));
        }
        final byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask);
        final byte[] masked = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) masked[i] = (byte) (payload[i] ^ mask[i & 3]);
        out.write(masked);
        out.flush();
    }

    /**
     * The next whole text message, its fragments joined and pings answered on the way; null after
     * a close frame or at the end of the stream.
     */
    String receiveText() throws IOException {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        for (;;) {
            final int first = in.read();
            if (first < 0) return null;
            final int second = in.readUnsignedByte();
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            final byte[] payload = new byte[(int) length];
            in.readFully(payload);
            final int opcode = first & 0x0F;
            if (opcode == 0x8) return null;
            if (opcode == 0x9) {
                sendFrame(0xA, payload);
            } else if (opcode == 0x1 || opcode == 0x0) {
                message.write(payload);
                if ((first & 0x80) != 0) return new String(message.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (final IOException ignore) {
            // the connection is gone either way
        }
    }
}
