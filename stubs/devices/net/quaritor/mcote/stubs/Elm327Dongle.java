// Stand-in for an ELM327 OBD-II dongle plugged into a car (a device, not part of the app): it
// answers the commands it reads, each ending in \r, from a small set of vehicle values, over the
// streams of a Bluetooth socket or over TCP on 127.0.0.1, with a CAN 11-bit engine ECU at 7E8.
package net.quaritor.mcote.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Elm327Dongle {
    public static final String GREETING = "ELM327 v1.5";

    // vehicle values
    public volatile double rpm = 1726.0;
    public volatile int speedKmh = 50;
    public volatile double mafGramsPerSecond = 12.5;
    public volatile int coolantCelsius = 83;
    public volatile int intakeCelsius = 25;
    public volatile int loadPercent = 40;
    public volatile int fuelPercent = 60;
    public volatile int intakePressureKpa = 101;
    public volatile int fuelPressureKpa = 300;
    public volatile int torquePercent = 20;
    public volatile double equivalenceRatio = 1.0;
    public volatile String vin = "1HGCM82633A004352";
    public final List<String> storedCodes = Collections.synchronizedList(new ArrayList<String>());

    /** Every command received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** How long the car takes to answer an OBD request. */
    public volatile int obdReplyDelayMs = 20;

    private boolean echo = true;
    private boolean headers = false;
    private boolean spaces = true;
    private boolean autoProtocol = true;
    private boolean searching = true;

    public Elm327Dongle() {
        storedCodes.add("P0133");
        storedCodes.add("P0420");
    }

    /** Serves one connection on this thread until the stream ends. */
    public void serve(InputStream in, OutputStream out) {
        StringBuilder command = new StringBuilder();
        try {
            int b;
            while ((b = in.read()) != -1) {
                if (b != '\r') {
                    command.append((char) b);
                    continue;
                }
                String text = command.toString().trim();
                command.setLength(0);
                boolean echoed = echo;
                String reply = answer(text);
                out.write(((echoed ? text + "\r" : "") + reply + "\r\r>").getBytes());
                out.flush();
            }
        } catch (IOException e) {
            // the other side went away
        }
    }

    /** Serves the streams on a thread of their own. */
    public Thread start(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(() -> serve(in, out), "ELM327");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Listens on 127.0.0.1 (port 0: any free one) and returns the port. */
    public int listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // next connection
                }
            }
        }, "ELM327-TCP");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** The reply to one command, without the prompt. */
    public synchronized String answer(String command) {
        commands.add(command);
        String c = command.replace(" ", "").toUpperCase();
        if (c.startsWith("AT")) {
            return answerAt(c.substring(2));
        }
        if (!c.matches("([0-9A-F]{2})+")) {
            return "?";
        }
        try {
            Thread.sleep(obdReplyDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] data = answerObd(c);
        String reply = data == null ? "NO DATA" : frames(data);
        if (searching) {
            searching = false;
            reply = "SEARCHING...\r" + reply;
        }
        return reply;
    }

    private String answerAt(String at) {
        if (at.equals("Z")) {
            echo = true;
            headers = false;
            spaces = true;
            autoProtocol = true;
            searching = true;
            return "\r" + GREETING;
        }
        if (at.equals("I")) return GREETING;
        if (at.equals("@1")) return "OBDII to RS232 Interpreter";
        if (at.equals("RV")) return "12.6V";
        // ATDP and ATDPN always name CAN 11/500, and ATSP with any protocol number leaves replies
        // in that format. A real ELM327 switches to and reports the protocol chosen.
        if (at.equals("DP")) return (autoProtocol ? "AUTO, " : "") + "ISO 15765-4 (CAN 11/500)";
        if (at.equals("DPN")) return autoProtocol ? "A6" : "6";
        if (at.matches("E[01]")) echo = at.endsWith("1");
        else if (at.matches("H[01]")) headers = at.endsWith("1");
        else if (at.matches("S[01]")) spaces = at.endsWith("1");
        else if (at.matches("SPA?[0-9A-C]")) {
            autoProtocol = at.equals("SP0") || at.startsWith("SPA");
            searching = autoProtocol;
        } else if (!at.matches("L[01]|CRA[0-9A-F]*|D|WS|AT[012]|ST[0-9A-F]{2}")) return "?";
        return "OK";
    }

    /** The ECU's answer as bytes, or null for NO DATA. */
    private byte[] answerObd(String c) {
        int mode = Integer.parseInt(c.substring(0, 2), 16);
        List<Integer> request = new ArrayList<Integer>();
        for (int i = 2; i < c.length(); i += 2) {
            request.add(Integer.parseInt(c.substring(i, i + 2), 16));
        }
        List<Integer> out = new ArrayList<Integer>();
        out.add(mode + 0x40);
        if (mode == 0x01) {
            for (int pid : request) {
                int[] value = currentValue(pid);
                if (value != null) {
                    out.add(pid);
                    for (int v : value) out.add(v);
                }
            }
            if (out.size() == 1) return null;
        } else if (mode == 0x02) {
            if (request.size() != 2 || request.get(1) != 0) return null;
            int pid = request.get(0);
            int[] value = pid == 0x00 ? bitmap(FREEZE_FRAME_PIDS, 0) : pid == 0x02 ? dtcBytes(firstCode())
                    : contains(FREEZE_FRAME_PIDS, pid) ? currentValue(pid) : null;
            if (value == null) return null;
            out.add(pid);
            out.add(0);
            for (int v : value) out.add(v);
        } else if (mode == 0x03) {
            List<String> codes = new ArrayList<String>(storedCodes);
            out.add(codes.size());
            for (String code : codes) for (int v : dtcBytes(code)) out.add(v);
        } else if (mode == 0x04) {
            storedCodes.clear();
        } else if (mode == 0x09 && request.size() == 1 && request.get(0) == 0x02) {
            out.add(0x02);
            out.add(0x01);
            for (char ch : vin.toCharArray()) out.add((int) ch);
        } else {
            return null;
        }
        byte[] bytes = new byte[out.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (int) out.get(i);
        return bytes;
    }

    private static final int[] MODE1_PIDS = {0x01, 0x04, 0x05, 0x0A, 0x0B, 0x0C, 0x0D, 0x0F, 0x10, 0x2F, 0x41, 0x44, 0x62};
    private static final int[] FREEZE_FRAME_PIDS = {0x02, 0x04, 0x05, 0x0C, 0x0D};

    private int[] currentValue(int pid) {
        if (pid % 0x20 == 0 && pid <= 0xC0) {
            return pid <= MODE1_PIDS[MODE1_PIDS.length - 1] ? bitmap(MODE1_PIDS, pid) : null;
        }
        switch (pid) {
            case 0x01: // monitor status: MIL and code count, spark ignition, tests available and incomplete
            case 0x41:
                return new int[]{(storedCodes.isEmpty() ? 0 : 0x80) | storedCodes.size(), 0x07, 0x65, 0x21};
            case 0x04: return new int[]{Math.round(loadPercent * 255 / 100f)};
            case 0x05: return new int[]{coolantCelsius + 40};
            case 0x0A: return new int[]{fuelPressureKpa / 3};
            case 0x0B: return new int[]{intakePressureKpa};
            case 0x0C: return twoBytes(Math.round(rpm * 4));
            case 0x0D: return new int[]{speedKmh};
            case 0x0F: return new int[]{intakeCelsius + 40};
            case 0x10: return twoBytes(Math.round(mafGramsPerSecond * 100));
            case 0x2F: return new int[]{Math.round(fuelPercent * 255 / 100f)};
            case 0x44: return twoBytes(Math.round(equivalenceRatio * 32768));
            case 0x62: return new int[]{torquePercent + 125};
            default: return null;
        }
    }

    private static int[] twoBytes(long value) {
        return new int[]{(int) (value >> 8) & 0xFF, (int) value & 0xFF};
    }

    private static boolean contains(int[] pids, int pid) {
        for (int p : pids) if (p == pid) return true;
        return false;
    }

    /** Which of the 32 PIDs after base are supported; the last bit tells that more follow. */
    private static int[] bitmap(int[] pids, int base) {
        long bits = 0;
        for (int pid : pids) {
            if (pid > base && pid <= base + 32) bits |= 1L << (base + 32 - pid);
            if (pid > base + 32) bits |= 1;
        }
        return new int[]{(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
    }

    private String firstCode() {
        return storedCodes.isEmpty() ? "P0000" : storedCodes.get(0);
    }

    /** P0133 gives 01 33: two bits for the letter, two for the first digit, then three hex digits. */
    private static int[] dtcBytes(String code) {
        int value = "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1), 16);
        return twoBytes(value);
    }

    /** The CAN frames of the ECU's answer, as the AT settings ask. */
    private String frames(byte[] data) {
        List<String> lines = new ArrayList<String>();
        if (data.length <= 7) {
            lines.add(frame(headers ? "7E8" : null, data.length, data, 0, data.length));
        } else {
            // a first frame of 6 bytes, then consecutive frames of 7, numbered from 0
            if (!headers) lines.add(String.format("%03X", data.length));
            for (int i = 0, n = 0; i < data.length; n++) {
                int to = Math.min(i + (n == 0 ? 6 : 7), data.length);
                if (headers) {
                    int[] pci = n == 0 ? new int[]{0x10 | data.length >> 8, data.length & 0xFF} : new int[]{0x20 | n & 0x0F};
                    lines.add(frame("7E8", null, data, i, to, pci));
                } else {
                    lines.add(Integer.toHexString(n & 0x0F).toUpperCase() + ":" + (spaces ? " " : "") + frame(null, null, data, i, to));
                }
                i = to;
            }
        }
        return String.join("\r", lines);
    }

    private String frame(String header, Integer length, byte[] data, int from, int to, int... pci) {
        List<String> parts = new ArrayList<String>();
        if (header != null) {
            parts.add(header);
            if (length != null) parts.add(String.format("%02X", length));
        }
        for (int p : pci) parts.add(String.format("%02X", p));
        for (int i = from; i < to; i++) parts.add(String.format("%02X", data[i] & 0xFF));
        return String.join(spaces ? " " : "", parts);
    }
}
