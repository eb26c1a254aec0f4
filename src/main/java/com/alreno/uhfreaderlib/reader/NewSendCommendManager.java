package com.alreno.uhfreaderlib.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Speaks the UHF module's serial protocol. Every command goes out through one frame writer and every
 * answer comes in through one frame reader:
 * BB | Type | Cmd | PL hi | PL lo | Param (PL bytes) | Checksum | 7E, the checksum being the low byte
 * of the sum from Type to the last Param byte.
 */
public class NewSendCommendManager {

	private static final int HEAD = 0xBB;
	private static final int END = 0x7E;
	private static final byte COMMAND = 0x00;
	private static final byte ANSWER = 0x01;
	private static final byte NOTICE = 0x02;
	private static final int ERROR = 0xFF;
	/** How long a command waits for its answer. */
	private static final long ANSWER_TIMEOUT = 1000;
	/** How long the line stays quiet before an inventory is over. */
	private static final long QUIET = 100;

	private final InputStream in;
	private final OutputStream out;
	private List<Integer> rssiList = new ArrayList<Integer>();

	public NewSendCommendManager(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public byte[] getHardwareVersion() {
		return getInfo(0x00);
	}

	public byte[] getFirmware() {
		return getInfo(0x01);
	}

	public byte[] getManufacturer() {
		return getInfo(0x02);
	}

	private byte[] getInfo(int type) {
		byte[] param = answerParam(command(0x03, bytes(type)));
		return param == null ? null : Arrays.copyOfRange(param, 1, param.length);
	}

	public boolean setBaudrate(int baudrate) {
		return isOk(command(0x11, bytes(baudrate / 100 >> 8, baudrate / 100)));
	}

	public boolean setWorkArea(int area) {
		return isOk(command(0x07, bytes(area)));
	}

	public boolean setFrequency(int frequency) {
		return isOk(command(0xAB, bytes(frequency)));
	}

	public int getFrequency() {
		byte[] param = answerParam(command(0xAA));
		return param == null ? -1 : param[0] & 0xFF;
	}

	/**
	 * Sets the region, then hops over the channels from startFre to endFre: 0 when both are taken.
	 */
	public int setFrequency(int freMode, int startFre, int endFre) {
		if (!setWorkArea(freMode)) {
			return -1;
		}
		byte[] channels = new byte[endFre - startFre + 2];
		channels[0] = (byte) (endFre - startFre + 1);
		for (int i = 1; i < channels.length; i++) {
			channels[i] = (byte) (startFre + i - 1);
		}
		return isOk(command(0xA9, channels)) ? 0 : -1;
	}

	public boolean setFHSS(boolean FHSSOpen) {
		return isOk(command(0xAD, bytes(FHSSOpen ? 0xFF : 0x00)));
	}

	public boolean setOutputPower(int power) {
		return isOk(command(0xB6, bytes(power * 100 >> 8, power * 100)));
	}

	public boolean setModemParam(int mixer_g, int if_g, int thrd) {
		return isOk(command(0xF0, bytes(mixer_g, if_g, thrd >> 8, thrd)));
	}

	public byte[] getModemParam() {
		return answerParam(command(0xF1));
	}

	/**
	 * Keeps the demodulator's gains and sets its threshold to the level.
	 */
	public boolean setSensitivity(int level) {
		byte[] modem = getModemParam();
		return modem != null && setModemParam(modem[0] & 0xFF, modem[1] & 0xFF, level);
	}

	public void setSelectMode(byte mode) {
		command(0x12, bytes(mode));
	}

	public boolean unSelect() {
		return isOk(command(0x12, bytes(0x01)));
	}

	/**
	 * Selects the tag whose EPC, from bit 20 (hex) of the EPC bank, is the one given.
	 */
	public void selectEpc(byte[] epc) {
		setSelectPara((byte) 0, (byte) 0, (byte) 1, 0x20, (byte) (epc.length * 8), false, epc);
	}

	public void setSelectPara(byte target, byte action, byte memBank, int startAddr, byte length,
			boolean truncated, byte[] maskData) {
		command(0x0C, concat(bytes(target << 5 | action << 2 | memBank, startAddr >> 24, startAddr >> 16,
				startAddr >> 8, startAddr, length, truncated ? 0x80 : 0x00), maskData));
	}

	/**
	 * One inventory round: every tag that answers before the line is quiet, with its RSSI kept for
	 * getRssiList.
	 */
	public synchronized List<byte[]> inventoryRealTime() {
		List<byte[]> epcs = new ArrayList<byte[]>();
		List<Integer> rssis = new ArrayList<Integer>();
		try {
			send(0x22, new byte[0]);
			byte[] frame;
			while ((frame = readFrame(System.currentTimeMillis() + QUIET)) != null) {
				if (frame[0] == NOTICE && (frame[1] & 0xFF) == 0x22) {
					// Param: RSSI (1), PC (2), EPC, CRC (2)
					rssis.add((int) frame[4]);
					epcs.add(Arrays.copyOfRange(frame, 7, frame.length - 2));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		rssiList = rssis;
		return epcs;
	}

	public List<Integer> getRssiList() {
		return rssiList;
	}

	public boolean inventoryMulti() {
		try {
			send(0x27, bytes(0x22, 0xFF, 0xFF));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void stopInventoryMulti() {
		command(0x28);
	}

	/**
	 * The data read; on an error answer a one-byte array holding its code; null without an answer.
	 */
	public byte[] readFrom6C(int memBank, int startAddr, int length, byte[] accessPassword) {
		byte[] frame = command(0x39, concat(accessPassword,
				bytes(memBank, startAddr >> 8, startAddr, length >> 8, length)));
		if (frame == null) {
			return null;
		}
		byte[] param = Arrays.copyOfRange(frame, 4, frame.length);
		if ((frame[1] & 0xFF) == ERROR) {
			return param;
		}
		// Param: UL, PC + EPC (UL bytes), the data
		return Arrays.copyOfRange(param, 1 + (param[0] & 0xFF), param.length);
	}

	public boolean writeTo6C(byte[] password, int memBank, int startAddr, int dataLen, byte[] data) {
		return isOk(command(0x49, concat(password,
				bytes(memBank, startAddr >> 8, startAddr, dataLen >> 8, dataLen), data)));
	}

	/**
	 * Locks one area (kill password, access password, EPC, TID, USER) with the lock type (0 unlock,
	 * 1 unlock for good, 2 lock, 3 lock for good): LD holds the area's two mask bits among bits 19-10
	 * and its two action bits among bits 9-0.
	 */
	public boolean lock6C(byte[] password, int memSpace, int lockType) {
		int payload = 3 << (18 - 2 * memSpace) | lockType << (8 - 2 * memSpace);
		return isOk(command(0x82, concat(password, bytes(payload >> 16, payload >> 8, payload))));
	}

	public boolean lock6CwithPayload(byte[] payload, int selectParam) {
		setSelectMode((byte) selectParam);
		return isOk(command(0x82, payload));
	}

	public boolean kill6C(byte[] killPassword) {
		return isOk(command(0x65, killPassword));
	}

	public boolean kill6C(byte[] killPassword, int rfuLen) {
		return isOk(command(0x65, rfuLen > 0 ? concat(killPassword, bytes(0x00)) : killPassword));
	}

	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a command and waits for its answer, or an error answer, passing over other frames: the
	 * answer frame from Type on, or null.
	 */
	private synchronized byte[] command(int cmd, byte... param) {
		try {
			send(cmd, param);
			long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
			byte[] frame;
			while ((frame = readFrame(deadline)) != null) {
				int answered = frame[1] & 0xFF;
				if (frame[0] == ANSWER && (answered == cmd || answered == ERROR)) {
					return frame;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The answer's Param; null for no answer or an error answer. */
	private static byte[] answerParam(byte[] frame) {
		if (frame == null || (frame[1] & 0xFF) == ERROR) {
			return null;
		}
		return Arrays.copyOfRange(frame, 4, frame.length);
	}

	/** An answer whose Param ends with 00. */
	private static boolean isOk(byte[] frame) {
		byte[] param = answerParam(frame);
		return param != null && param.length > 0 && param[param.length - 1] == 0;
	}

	private void send(int cmd, byte[] param) throws IOException {
		byte[] frame = concat(bytes(HEAD, COMMAND, cmd, param.length >> 8, param.length), param, bytes(0, END));
		frame[frame.length - 2] = sum(Arrays.copyOfRange(frame, 1, frame.length - 2));
		out.write(frame);
		out.flush();
	}

	/**
	 * The next whole frame with a good checksum, from Type to the last Param byte; null when none
	 * has come by the deadline.
	 */
	private byte[] readFrame(long deadline) throws IOException {
		while (true) {
			int b = readByte(deadline);
			if (b < 0) {
				return null;
			}
			if (b != HEAD) {
				continue;
			}
			byte[] head = readBytes(4, deadline);
			if (head == null) {
				return null;
			}
			int length = (head[2] & 0xFF) << 8 | head[3] & 0xFF;
			byte[] rest = readBytes(length + 2, deadline);
			if (rest == null) {
				return null;
			}
			byte[] frame = concat(head, Arrays.copyOf(rest, length));
			if (rest[length] == sum(frame) && (rest[length + 1] & 0xFF) == END) {
				return frame;
			}
		}
	}

	private byte[] readBytes(int count, long deadline) throws IOException {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			int b = readByte(deadline);
			if (b < 0) {
				return null;
			}
			bytes[i] = (byte) b;
		}
		return bytes;
	}

	private int readByte(long deadline) throws IOException {
		while (in.available() <= 0) {
			if (System.currentTimeMillis() >= deadline) {
				return -1;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		return in.read();
	}

	private static byte sum(byte[] data) {
		byte sum = 0;
		for (byte b : data) {
			sum += b;
		}
		return sum;
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] joined = new byte[length];
		int at = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, joined, at, part.length);
			at += part.length;
		}
		return joined;
	}
}
