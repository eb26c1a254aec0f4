// Stand-in for the PDA's barcode scanner service. It keeps its settings; start() while open takes the
// next barcode in front of it (the text file named by the system property scanner.barcodes, one
// barcode a line; a new connection starts at its first line) and sends the "com.scanner.result"
// broadcast with it as "data".
package com.rsk.scandemon6603;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class Scanner {

    public interface ScannerConnection {
        void onConnected();
    }

    private static Scanner instance;

    private Context context;
    private int next;
    private boolean open;
    private boolean sound = true;
    private boolean vibrator;
    private boolean continuity;
    private int scanMode;
    private int endKey;
    private String des = "";

    public static synchronized Scanner getInstance() {
        if (instance == null) {
            instance = new Scanner();
        }
        return instance;
    }

    public void connect(Context context, ScannerConnection connection) {
        this.context = context;
        next = 0;
        connection.onConnected();
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean IsOpen() {
        return open;
    }

    public synchronized void start() {
        if (!open) {
            return;
        }
        List<String> barcodes;
        try {
            barcodes = Files.readAllLines(Paths.get(System.getProperty("scanner.barcodes")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        if (next >= barcodes.size()) {
            return;
        }
        Intent intent = new Intent("com.scanner.result");
        intent.putExtra("data", barcodes.get(next++));
        context.sendBroadcast(intent);
    }

    // A scan here ends as soon as it has read its barcode, so there is nothing left to stop.
    public void stop() {
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setVibrator(boolean vibrator) {
        this.vibrator = vibrator;
    }

    public void setContinuity(boolean continuity) {
        this.continuity = continuity;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public int getScanMode() {
        return scanMode;
    }

    public void setEndKey(int endKey) {
        this.endKey = endKey;
    }

    public int getEndKey() {
        return endKey;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getDes() {
        return des;
    }
}
