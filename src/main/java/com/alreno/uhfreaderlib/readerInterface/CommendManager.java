/*
 * Declares the UHF reader operations a caller relies on: setup of baud rate, power, sensitivity
 * and frequencies, inventory, tag select, read, write and lock, a checksum over decoded bytes, and
 * closing.
 */
package com.alreno.uhfreaderlib.readerInterface;

import java.util.List;

public interface CommendManager {

	boolean setBaudrate(int baudrate);

	byte[] getFirmware();

	boolean setOutputPower(int power);

	List<byte[]> inventoryRealTime();

	void selectEpc(byte[] epc);

	byte[] readFrom6C(int memBank, int address, int length, byte[] accesspassword);

	boolean writeTo6C(byte[] password, int memBank, int startAddr, int dataLen, byte[] data);

	boolean setSensitivity(int level);

	boolean lock6C(byte[] password, int lockMembank, int lockType);

	void close();

	byte checkSum(byte[] preDecodeData);

	int setFrequency(int freMode, int startFre, int endFre);

	boolean setFHSS(boolean FHSSOpen);
}
