// Stand-in for the PDA's ID card reader. The card lying on it and the reader's SAM id come from the
// properties file (UTF-8) named by the system property icard.file: sam, id_num, finger and photo (hex),
// and the card's other text. Reading before Open, or with no card (no id_num), answers a non-zero code.
package com.rsk.api;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import java.util.TreeMap;

public class ICard {
    public static final int NOT_OPEN = 1;
    public static final int NOTHING_READ = 2;

    private static boolean opened;

    public static int Open() {
        opened = true;
        return 0;
    }

    public static int Close() {
        opened = false;
        return 0;
    }

    public static int ReadSAM(String[] samId) {
        if (!opened) {
            return NOT_OPEN;
        }
        samId[0] = reader().getProperty("sam");
        return samId[0] == null ? NOTHING_READ : 0;
    }

    public static int ReadAll(ICardInfo info) {
        if (!opened) {
            return NOT_OPEN;
        }
        Properties card = reader();
        if (card.getProperty("id_num") == null) {
            return NOTHING_READ;
        }
        info.id_num = card.getProperty("id_num");
        info.finger = hex(card.getProperty("finger"));
        info.photo = hex(card.getProperty("photo"));
        TreeMap<Object, Object> text = new TreeMap<>(card);
        text.keySet().removeAll(Arrays.asList("sam", "finger", "photo"));
        info.text = text.toString();
        return 0;
    }

    private static Properties reader() {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("icard.file")), StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException e) {
            // nothing on the reader: no card and no SAM id
        }
        return properties;
    }

    private static byte[] hex(String text) {
        return text == null ? null : HexFormat.of().parseHex(text);
    }
}
