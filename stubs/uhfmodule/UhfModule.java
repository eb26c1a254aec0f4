// Stand-in for the UHF RFID module on the PDA's serial line. It speaks the module's protocol
// (../shared/uhf-protocol.md) on its standard input and output, which stubs/uhf-module.sh joins with
// socat to a pseudo-terminal at the device path. The tags file is the field in front of the antenna, a
// tag a line, hex: EPC [TID [USER [access password [kill password]]]]. It keeps each tag's four banks in
// memory and answers every command from them and from the settings last set.
package uhfmodule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public class UhfModule {
    private static final int NO_TAG = 0x15, READ_FAILED = 0x09, WRITE_FAILED = 0x10, LOCK_FAILED = 0x13,
            KILL_FAILED = 0x12, WRONG_PASSWORD = 0x16, BAD_COMMAND = 0x17, PAST_END = 0xA3, LOCKED = 0xA4;

    /** A tag: its banks RESERVED, EPC, TID and USER, and the lock state (0-3) of each area. */
    static class Tag {
        final byte[][] banks = new byte[4][];
        final int[] locks = new int[5];
        boolean killed;

        Tag(String[] columns) {
            byte[] epc = hex(columns[0]);
            banks[0] = new byte[8];
            if (columns.length > 4) {
                System.arraycopy(hex(columns[4]), 0, banks[0], 0, 4);
            }
            if (columns.length > 3) {
                System.arraycopy(hex(columns[3]), 0, banks[0], 4, 4);
            }
            banks[1] = new byte[4 + epc.length];
            banks[1][2] = (byte) (epc.length / 2 << 3);
            System.arraycopy(epc, 0, banks[1], 4, epc.length);
            banks[2] = columns.length > 1 ? hex(columns[1]) : new byte[0];
            banks[3] = columns.length > 2 ? hex(columns[2]) : new byte[0];
            updateCrc();
        }

        /** PC and EPC, as long as the PC says. */
        byte[] pcEpc() {
            int length = Math.min(2 + ((banks[1][2] & 0xFF) >> 3) * 2, banks[1].length - 2);
            return Arrays.copyOfRange(banks[1], 2, 2 + length);
        }

        /** UL, then PC and EPC: how a tag command's answer starts. */
        byte[] header() {
            byte[] pcEpc = pcEpc();
            return concat(new byte[] {(byte) pcEpc.length}, pcEpc);
        }

        int password(int offset) {
            return number(banks[0], offset, 4);
        }

        void updateCrc() {
            byte[] pcEpc = pcEpc();
            int crc = 0xFFFF;
            for (byte b : pcEpc) {
                crc ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) {
                    crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
                }
            }
            banks[1][0] = (byte) (~crc >> 8);
            banks[1][1] = (byte) ~crc;
        }
    }

    private final List<Tag> field;
    private final OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
    private int region = 1;
    private int baudrate = 115200;
    private int selectMode;
    private byte[] select;
    private byte[] channels = new byte[0];
    private int channel;
    private boolean hopping;
    private int power = 2600;
    private byte[] modem = {0x03, 0x06, 0x01, (byte) 0xB0};
    private Thread multiInventory;

    UhfModule(List<Tag> field) {
        this.field = field;
    }

    public static void main(String[] args) throws IOException {
        List<Tag> field = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (!line.isBlank()) {
                field.add(new Tag(line.trim().split("\\s+")));
            }
        }
        UhfModule module = new UhfModule(field);
        System.err.println("uhf module ready");
        DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
        try {
            while (true) {
                module.take(in);
            }
        } catch (EOFException e) {
            // the line is closed
        }
    }

    /** Reads one frame and answers it; a frame with a bad checksum or end is passed over. */
    void take(DataInputStream in) throws IOException {
        if (in.readUnsignedByte() != 0xBB) {
            return;
        }
        byte[] frame = new byte[4];
        in.readFully(frame);
        frame = Arrays.copyOf(frame, 4 + number(frame, 2, 2));
        in.readFully(frame, 4, frame.length - 4);
        int checksum = in.readUnsignedByte();
        int end = in.readUnsignedByte();
        if (frame[0] != 0x00 || checksum != (sum(frame) & 0xFF) || end != 0x7E) {
            return;
        }
        try {
            execute(frame[1] & 0xFF, Arrays.copyOfRange(frame, 4, frame.length));
        } catch (RuntimeException e) {
            error(BAD_COMMAND);
        }
    }

    private synchronized void execute(int cmd, byte[] p) throws IOException {
        switch (cmd) {
            case 0x03:
                // These are fixed strings in this stub, unlike a real module, which reports its
                // own hardware, firmware and maker.
                String[] info = {"UHF stand-in module", "stand-in firmware 1.0", "stand-in maker"};
                answer(cmd, concat(new byte[] {p[0]}, info[p[0]].getBytes()));
                break;
            case 0x07:
                if (!Arrays.asList(1, 2, 3, 4, 6).contains((int) p[0])) {
                    throw new IllegalArgumentException("region");
                }
                region = p[0];
                done(cmd);
                break;
            case 0x0C:
                select = p;
                done(cmd);
                break;
            case 0x11:
                // The rate is only stored here and the line keeps its speed, unlike a real module,
                // which switches its serial port to the rate it was given.
                baudrate = number(p, 0, 2) * 100;
                done(cmd);
                break;
            case 0x12:
                if (p[0] < 0 || p[0] > 2) {
                    throw new IllegalArgumentException("select mode");
                }
                selectMode = p[0];
                done(cmd);
                break;
            case 0x22:
                inventory();
                break;
            case 0x27:
                startMultiInventory(number(p, 1, 2));
                break;
            case 0x28:
                if (multiInventory != null) {
                    multiInventory.interrupt();
                }
                done(cmd);
                break;
            case 0x39:
                read(p);
                break;
            case 0x49:
                write(p);
                break;
            case 0x65:
                kill(p);
                break;
            case 0x82:
                lock(p);
                break;
            case 0xA9:
                channels = Arrays.copyOfRange(p, 1, 1 + p[0]);
                done(cmd);
                break;
            case 0xAA:
                answer(cmd, new byte[] {(byte) channel});
                break;
            case 0xAB:
                channel = p[0] & 0xFF;
                done(cmd);
                break;
            case 0xAD:
                hopping = p[0] != 0;
                done(cmd);
                break;
            case 0xB6:
                // The power is only stored and scales the made-up RSSI, unlike a real module,
                // where it sets the antenna's transmit power.
                power = number(p, 0, 2);
                done(cmd);
                break;
            case 0xF0:
                modem = Arrays.copyOf(p, 4);
                done(cmd);
                break;
            case 0xF1:
                answer(cmd, modem);
                break;
            default:
                error(BAD_COMMAND);
        }
    }

    /** A notice for every live tag, the nearer ones (earlier in the file) stronger; error 15 for none. */
    private synchronized void inventory() throws IOException {
        boolean seen = false;
        for (int i = 0; i < field.size(); i++) {
            Tag tag = field.get(i);
            if (!tag.killed) {
                // The RSSI is computed from the set power and the tag's place in the file (at
                // 2600, the first tag gets 26 - 80 = -54 and the second -57), unlike a real
                // module, which measures each tag's signal.
                byte rssi = (byte) (power / 100 - 80 - 3 * i);
                frame(0x02, 0x22, concat(new byte[] {rssi}, tag.pcEpc(), Arrays.copyOf(tag.banks[1], 2)));
                seen = true;
            }
        }
        if (!seen) {
            error(NO_TAG);
        }
    }

    private void startMultiInventory(int rounds) {
        multiInventory = new Thread(() -> {
            try {
                for (int i = 0; i < rounds; i++) {
                    inventory();
                    Thread.sleep(50);
                }
            } catch (InterruptedException | IOException e) {
                // stopped, or the line is closed
            }
        });
        multiInventory.start();
    }

    /** The tag that tag commands take: in select mode 01 any live tag, else the one the Select matches. */
    private Tag chosen() {
        for (Tag tag : field) {
            if (!tag.killed && (selectMode == 1 || select == null || matches(tag))) {
                return tag;
            }
        }
        return null;
    }

    /** Select: SelParam (MemBank in bits 1-0), Ptr (4, bit address), MaskLen (bits), Truncate, Mask. */
    private boolean matches(Tag tag) {
        byte[] bank = tag.banks[select[0] & 0x03];
        int pointer = number(select, 1, 4);
        for (int i = 0; i < (select[5] & 0xFF); i++) {
            int at = pointer + i;
            if (at / 8 >= bank.length || 7 + i / 8 >= select.length
                    || (bank[at / 8] >> (7 - at % 8) & 1) != (select[7 + i / 8] >> (7 - i % 8) & 1)) {
                return false;
            }
        }
        return true;
    }

    /** A tag's access password 0 takes any password; another must be given. */
    private static boolean accessGranted(Tag tag, byte[] p) {
        return tag.password(4) == 0 || tag.password(4) == number(p, 0, 4);
    }

    /** AP (4), MemBank, SA (2, words), DL (2, words). */
    private void read(byte[] p) throws IOException {
        Tag tag = chosen();
        if (tag == null) {
            error(READ_FAILED);
        } else if (!accessGranted(tag, p)) {
            error(WRONG_PASSWORD);
        } else {
            byte[] bank = tag.banks[p[4]];
            int start = number(p, 5, 2) * 2;
            int end = start + number(p, 7, 2) * 2;
            if (end > bank.length) {
                error(PAST_END);
            } else {
                answer(0x39, concat(tag.header(), Arrays.copyOfRange(bank, start, end)));
            }
        }
    }

    /** AP (4), MemBank, SA (2), DL (2), data (DL words). */
    private void write(byte[] p) throws IOException {
        Tag tag = chosen();
        int memBank = p[4];
        int start = number(p, 5, 2) * 2;
        int length = number(p, 7, 2) * 2;
        if (p.length != 9 + length) {
            throw new IllegalArgumentException("data length");
        }
        if (tag == null) {
            error(WRITE_FAILED);
        } else if (!accessGranted(tag, p)) {
            error(WRONG_PASSWORD);
        } else if (start + length > tag.banks[memBank].length) {
            error(PAST_END);
        } else if (isLocked(tag, memBank == 0 ? (start < 4 ? 0 : 1) : memBank + 1)
                || isLocked(tag, memBank == 0 ? (start + length > 4 ? 1 : 0) : memBank + 1)) {
            error(LOCKED);
        } else {
            byte[] header = tag.header();
            System.arraycopy(p, 9, tag.banks[memBank], start, length);
            tag.updateCrc();
            answer(0x49, concat(header, new byte[] {0}));
        }
    }

    /** Locked for good, or locked with no access password to write with. */
    private static boolean isLocked(Tag tag, int area) {
        return tag.locks[area] == 3 || tag.locks[area] == 2 && tag.password(4) == 0;
    }

    /** AP (4), LD (3): for each area whose mask bits are set, its action bits become its lock state. */
    private void lock(byte[] p) throws IOException {
        Tag tag = chosen();
        if (tag == null) {
            error(LOCK_FAILED);
            return;
        }
        if (!accessGranted(tag, p)) {
            error(WRONG_PASSWORD);
            return;
        }
        int payload = number(p, 4, 3);
        int[] locks = tag.locks.clone();
        for (int area = 0; area < locks.length; area++) {
            if ((payload >> (18 - 2 * area) & 3) != 0) {
                locks[area] = payload >> (8 - 2 * area) & 3;
                boolean forGood = tag.locks[area] == 1 || tag.locks[area] == 3;
                if (forGood && locks[area] != tag.locks[area]) {
                    error(LOCK_FAILED);
                    return;
                }
            }
        }
        System.arraycopy(locks, 0, tag.locks, 0, locks.length);
        answer(0x82, concat(tag.header(), new byte[] {0}));
    }

    /** KP (4), then an RFU byte where given: the tag's own non-zero kill password kills it. */
    private void kill(byte[] p) throws IOException {
        Tag tag = chosen();
        if (tag == null || tag.password(0) == 0 || tag.password(0) != number(p, 0, 4)) {
            error(KILL_FAILED);
            return;
        }
        tag.killed = true;
        answer(0x65, concat(tag.header(), new byte[] {0}));
    }

    private void done(int cmd) throws IOException {
        answer(cmd, new byte[] {0});
    }

    private void error(int code) throws IOException {
        answer(0xFF, new byte[] {(byte) code});
    }

    private void answer(int cmd, byte[] param) throws IOException {
        frame(0x01, cmd, param);
    }

    private synchronized void frame(int type, int cmd, byte[] param) throws IOException {
        byte[] body = concat(new byte[] {(byte) type, (byte) cmd, (byte) (param.length >> 8), (byte) param.length}, param);
        out.write(0xBB);
        out.write(body);
        out.write(sum(body));
        out.write(0x7E);
        out.flush();
    }

    private static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        return sum;
    }

    /** A big-endian number of count bytes from offset. */
    private static int number(byte[] bytes, int offset, int count) {
        int number = 0;
        for (int i = offset; i < offset + count; i++) {
            number = number << 8 | bytes[i] & 0xFF;
        }
        return number;
    }

    private static byte[] hex(String text) {
        return HexFormat.of().parseHex(text);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] joined = new byte[0];
        for (byte[] part : parts) {
            int at = joined.length;
            joined = Arrays.copyOf(joined, at + part.length);
            System.arraycopy(part, 0, joined, at, part.length);
        }
        return joined;
    }
}
