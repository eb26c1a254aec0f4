/*
 * Exposes a reader as one shared instance whose port, streams and command manager live in static
 * fields, so every UhfReader handle drives the same connection. getInstance opens the port lazily
 * at the configured path and builds a NewSendCommendManager over its streams. Nearly all instance
 * methods forward to that manager, so they need a successful getInstance first. close tears the
 * chain down so the next getInstance starts over.
 */
package com.alreno.uhfreaderlib.reader;

import com.alreno.uhfreaderlib.readerInterface.CommendManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class UhfReader implements CommendManager{

	private static ReaderPort serialPort;
	private static NewSendCommendManager manager;
	private static InputStream in;
	private static OutputStream os;
	/**
	 * This path is read only while no port is open, so setPortPath affects only the next open:
	 * before the first getInstance or after close.
	 */
	private static String port = "/dev/ttyHSL2";
	private static UhfReader reader;

	/**
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static UhfReader getInstance() {
		// A failed open returns null and leaves every static field as it was, so a later call
		// simply retries; once the port is open, repeated calls return the same instance.
		if (serialPort == null) {
			try {
				serialPort = new ReaderPort(port);
			} catch (Exception e) {
				return null;
			}
			in = serialPort.getInputStream();
			os = serialPort.getOutputStream();
		}
		if (manager == null) {
			manager = new NewSendCommendManager(in, os);
		}
		if (reader == null) {
			reader = new UhfReader();
		}
		return reader;
	}

	/**
	 * Sets the port path.
	 *
	 * @param paths
	 *            the new port path
	 */
	public static void setPortPath(String paths) {
		port = paths;
	}

	/**
	 * Uhf open power.
	 */
	public static void uhfOpenPower() {
		ReaderPort.uhfOpenPower();
	}

	/**
	 * Uhf close power.
	 */
	public static void uhfClosePower() {
		ReaderPort.uhfClosePower();
	}

	@Override
	public boolean setBaudrate(int baudrate) {
		return manager.setBaudrate(baudrate);
	}

	@Override
	public byte[] getFirmware() {
		return manager.getFirmware();
	}

	public byte[] getHardwareVersion() {
		return manager.getHardwareVersion();
	}

	public byte[] getManufacturer() {
		return manager.getManufacturer();
	}

	@Override
	public boolean setOutputPower(int power) {
		return manager.setOutputPower(power);
	}

	@Override
	public List<byte[]> inventoryRealTime() {
		return manager.inventoryRealTime();
	}

	public List<Integer> getRssiList() {
		return manager.getRssiList();
	}

	public void setSelectMode(byte b) {
		manager.setSelectMode(b);
	}

	@Override
	public void selectEpc(byte[] epc) {
		manager.selectEpc(epc);
	}

	public void setSelectPara(byte target, byte action, byte memBank,
			int startAddr, byte length, boolean truncated, byte[] maskData) {
		manager.setSelectPara(target, action, memBank, startAddr, length, truncated, maskData);
	}

	@Override
	public byte[] readFrom6C(int memBank, int address, int length,
			byte[] accesspassword) {
		return manager.readFrom6C(memBank, address, length, accesspassword);
	}

	@Override
	public boolean writeTo6C(byte[] password, int memBank, int startAddr,
			int dataLen, byte[] data) {
		return manager.writeTo6C(password, memBank, startAddr, dataLen, data);
	}

	@Override
	public boolean setSensitivity(int level) {
		return manager.setSensitivity(level);
	}

	@Override
	public boolean lock6C(byte[] password, int lockMembank, int lockType) {
		return manager.lock6C(password, lockMembank, lockType);
	}

	public boolean lock6CwithPayload(byte[] payload, int selectParam) {
		return manager.lock6CwithPayload(payload, selectParam);
	}

	public boolean kill6C(byte[] killPassword) {
		return manager.kill6C(killPassword);
	}

	public boolean kill6C(byte[] killPassword, int rfuLen) {
		return manager.kill6C(killPassword, rfuLen);
	}


	@Override
	public void close() {
		// Teardown runs manager, then port, then instance, and nulls each field, so a following
		// getInstance reopens the port at the current path and builds a fresh manager.
		if(manager!=null){
			manager.close();
			manager = null;
		}
		if(serialPort!=null){
			serialPort.closePort();
			serialPort = null;
		}
		if (reader != null) {
			reader = null;
		}
	}

	@Override
	public byte checkSum(byte[] preDecodeData) {
		// Sums every byte with wraparound inside a byte: for {0x7F, 0x02} the total 129 wraps to
		// -127 (0x81), and an empty array gives 0.
		byte bTemp = 0;
		for (byte b : preDecodeData) {
			bTemp += b;
		}
		return bTemp;
	}

	@Override
	public int setFrequency(int freMode, int startFre, int endFre) {
		return manager.setFrequency(freMode,startFre,endFre);
	}

	public boolean setFrequency(int frequency) {
		return manager.setFrequency(frequency);
	}

	@Override
	public boolean setFHSS(boolean FHSSOpen) {
		return manager.setFHSS(FHSSOpen);
	}

	public void close(InputStream in, OutputStream os) {
		// Acts only while a manager exists: it drops the manager and closes the given streams but
		// keeps serialPort, so the next getInstance builds a new manager from the stored static
		// streams without reopening the port.
		if (manager != null) {
			manager = null;
			try {
				in.close();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean setWorkArea(int area) {
		return manager.setWorkArea(area);
	}

	public boolean inventoryMulti() {

		return manager.inventoryMulti();
	}

	public void stopInventoryMulti() {
		manager.stopInventoryMulti();
	}

	public int getFrequency() {
		return manager.getFrequency();
	}

	public boolean unSelect() {
		return manager.unSelect();
	}

	public void setRecvParam(int mixer_g,int if_g,int acq_ch){
		// Makes the same call as setModemParam but drops the success flag.
		manager.setModemParam(mixer_g,if_g,acq_ch);
	}

	public boolean setModemParam(int mixer_g,int if_g,int acq_ch){
		return manager.setModemParam(mixer_g,if_g,acq_ch);
	}

	public byte[] getModemParam(){
		return manager.getModemParam();
	}

	public void setDistance(int distance){
	}

}
