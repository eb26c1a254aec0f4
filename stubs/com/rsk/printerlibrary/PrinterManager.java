// Stand-in for the PDA's thermal printer. What it prints goes to the paper file named by the system
// property printer.paper, as plain lines 32 characters wide: text aligned and enlarged (double width
// spaces the letters, double height prints the line twice), and a line in brackets for each barcode,
// QR code, image and black mark. Printing before openPort, or after closePort, answers -1.
package com.rsk.printerlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.rsk.printerlibrary.common.Printer_Params.ALIGN;
import com.rsk.printerlibrary.common.Printer_Params.BAR_TEXT_POS;
import com.rsk.printerlibrary.common.Printer_Params.TEXT_ENLARGE;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterManager {
    public static final int ERROR = -1;
    private static final int WIDTH = 32;

    private static PrinterManager instance;

    private boolean portOpen;
    private boolean blackSearch;
    private ALIGN align = ALIGN.LEFT;
    private TEXT_ENLARGE enlarge = TEXT_ENLARGE.NORMAL;
    private BAR_TEXT_POS textPosition = BAR_TEXT_POS.BOTTOM;
    private int barWidth = 2;
    private int qrWidth = 2;
    private int qrPixel = 4;

    public static synchronized PrinterManager getInstance() {
        if (instance == null) {
            instance = new PrinterManager();
        }
        return instance;
    }

    // The printer's power is the device's own: here it is always on.
    public int openPower() {
        return 0;
    }

    public int powerOff() {
        return 0;
    }

    // The serial port is the printer's own: any named port opens, an unnamed one doesn't.
    public int openPort(String path, int baudrate) {
        portOpen = path != null && !path.isEmpty() && baudrate > 0;
        return portOpen ? 0 : ERROR;
    }

    public void closePort() {
        portOpen = false;
    }

    public void close() {
        closePort();
        blackSearch = false;
    }

    public int PrintInit() {
        align = ALIGN.LEFT;
        enlarge = TEXT_ENLARGE.NORMAL;
        textPosition = BAR_TEXT_POS.BOTTOM;
        return portOpen ? 0 : ERROR;
    }

    public int PrintSetLayout(ALIGN align) {
        this.align = align;
        return portOpen ? 0 : ERROR;
    }

    public int PrintFontMagnify(TEXT_ENLARGE enlarge) {
        this.enlarge = enlarge;
        return portOpen ? 0 : ERROR;
    }

    public int SetTextPosition(BAR_TEXT_POS textPosition) {
        this.textPosition = textPosition;
        return portOpen ? 0 : ERROR;
    }

    public int PrintSet1DWidth(int width) {
        barWidth = width;
        return portOpen ? 0 : ERROR;
    }

    public int PrintQRWidth(int width) {
        qrWidth = width;
        return portOpen ? 0 : ERROR;
    }

    public int PrintQRPixel(int pixel) {
        qrPixel = pixel;
        return portOpen ? 0 : ERROR;
    }

    public int PrintChars(String text) {
        boolean wide = enlarge == TEXT_ENLARGE.WIDTH_DOUBLE || enlarge == TEXT_ENLARGE.HEIGHT_WIDTH_DOUBLE;
        boolean tall = enlarge == TEXT_ENLARGE.HEIGHT_DOUBLE || enlarge == TEXT_ENLARGE.HEIGHT_WIDTH_DOUBLE;
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            if (wide) {
                line = line.replaceAll("(.)", "$1 ").trim();
            }
            do {
                String part = line.substring(0, Math.min(WIDTH, line.length()));
                line = line.substring(part.length());
                int pad = align == ALIGN.CENTER ? (WIDTH - part.length()) / 2
                        : align == ALIGN.RIGHT ? WIDTH - part.length() : 0;
                lines.add(" ".repeat(pad) + part);
                if (tall) {
                    lines.add(" ".repeat(pad) + part);
                }
            } while (!line.isEmpty());
        }
        return print(lines);
    }

    public int PrintLines(int count) {
        return print(Collections.nCopies(count, ""));
    }

    public int PrintCode128(String code) {
        List<String> lines = new ArrayList<>();
        lines.add("[CODE128 x" + barWidth + " " + code + "]");
        if (textPosition == BAR_TEXT_POS.TOP) {
            lines.add(0, code);
        } else if (textPosition == BAR_TEXT_POS.BOTTOM) {
            lines.add(code);
        }
        return print(lines);
    }

    public int PrintQR(String text) {
        return print(Collections.singletonList("[QR " + qrWidth + "x" + qrPixel + " " + text + "]"));
    }

    public int printBase64Image(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (image == null) {
            return ERROR;
        }
        return print(Collections.singletonList("[IMAGE " + image.getWidth() + "x" + image.getHeight() + "]"));
    }

    public int OpenBlackSearch() {
        blackSearch = true;
        return portOpen ? 0 : ERROR;
    }

    // Feeds the paper on to its next black mark.
    public int PrintBlackSearch() {
        if (!blackSearch) {
            return ERROR;
        }
        return print(Collections.singletonList("[BLACK MARK]"));
    }

    private int print(List<String> lines) {
        if (!portOpen) {
            return ERROR;
        }
        try {
            Files.write(Paths.get(System.getProperty("printer.paper")), lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }
}
