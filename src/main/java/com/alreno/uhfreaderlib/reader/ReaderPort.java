/*
 * Opens a device path through native code as a file descriptor and exposes an input stream and an
 * output stream over that one descriptor. The native library loads when the class initializes,
 * before any native method can run. Closing the port and switching reader power are native calls
 * as well.
 */
package com.alreno.uhfreaderlib.reader;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReaderPort {
	private final static String TAG = "SerialPort";

	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public ReaderPort(String device) throws SecurityException, IOException {
		mFd = open(device);
		// A null descriptor becomes an IOException, so any port that gets constructed holds both
		// streams.
		if (mFd == null) {
			Log.e("uhf_log","native open returns null"+device);
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}

	public void closePort() {
		close();
	}

	// Getters
	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	// JNI
	private static native FileDescriptor open(String path);
	private static native FileDescriptor openPort(String path);
	private native void close();

	public static native void uhfOpenPower();
	public static native void uhfClosePower();

	static {
		System.loadLibrary("SerialPort");
	}
}
