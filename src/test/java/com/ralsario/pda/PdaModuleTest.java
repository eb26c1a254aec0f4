/*
 * Tests PdaModule through Host. Before each test, three barcodes are written to a temporary file,
 * the scanner.barcodes property names it, and initPda must answer code 200. scanned waits for the
 * next global event and checks that it is a successful "scanner" event. The scanner hands out the
 * file's lines in order, one per scan, and the position carries over between starts of one module.
 */
package com.ralsario.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The barcode scanner, with the barcodes in front of the stand-in scanner given by a file. */
@RunWith(RobolectricTestRunner.class)
public class PdaModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    private final PdaModule module = host.create(new PdaModule());

    @Before
    public void connect() throws Exception {
        File barcodes = folder.newFile();
        Files.write(barcodes.toPath(), Arrays.asList("6901234567892", "PDA-ITEM-0042", "PDA-ITEM-0043"));
        // Set before initPda, so the scanner reads this file.
        System.setProperty("scanner.barcodes", barcodes.getPath());
        assertEquals(200, host.call(module::initPda).get("code"));
    }

    /** The barcode of the next "scanner" event, or null when none comes within the time. */
    private String scanned(long millis) throws InterruptedException {
        Map.Entry<String, Map<String, Object>> event = Host.await(host.events, millis);
        if (event == null) {
            return null;
        }
        // Every global event in these tests must be a successful scan.
        assertEquals("scanner", event.getKey());
        assertEquals("success", event.getValue().get("status"));
        return (String) event.getValue().get("data");
    }

    @Test
    public void aScanReachesJsAsTheScannerEvent() throws Exception {
        // While closed, a start gives no event within 100 ms.
        module.close();
        module.start();
        assertNull(scanned(100));
        module.open();
        module.start();
        // The first start after open gives the file's first line and the next start its second
        // line.
        assertEquals("6901234567892", scanned(1000));
        module.stop();
        module.start();
        assertEquals("PDA-ITEM-0042", scanned(1000));
        module.close();
        module.start();
        assertNull(scanned(100));
    }

    @Test
    public void continuousScanningRunsUntilItIsTurnedOff() throws Exception {
        // Continuous mode scans on its own, with no start calls; each barcode is given up to 3 s.
        module.openNewScanner(true, host.callback);
        assertEquals("6901234567892", scanned(3000));
        assertEquals("PDA-ITEM-0042", scanned(3000));
        module.openNewScanner(false, host.callback);
        // Drains the scans still under way when it was turned off, each waited for up to 1100 ms;
        // after that, 1500 ms must pass with none.
        while (scanned(1100) != null) {
            // a scan that was under way as it was turned off
        }
        assertNull(scanned(1500));
    }

    @Test
    public void keepsTheScannersSettings() throws Exception {
        module.setScanMode(2);
        assertEquals(2, host.call(module::getScanMode).get("data"));
        module.setEndKey(3);
        assertEquals(3, host.call(module::getEndKey).get("data"));
        module.setDes("\r\n");
        assertEquals("\r\n", host.call(module::getDes).get("data"));
    }

    @Test
    public void listensAgainAfterThePageLoadsAndStopsWhenItEnds() throws Exception {
        module.open();
        // After destroy, a start gives no event.
        module.destroy();
        module.start();
        assertNull(scanned(100));
        assertEquals(200, host.call(module::initRecevier).get("code"));
        module.start();
        // Expects the second barcode, so the start made while not listening still took the first.
        assertEquals("PDA-ITEM-0042", scanned(1000));
        // Ending the activity stops the listening, as destroy does.
        module.onActivityDestroy();
        module.start();
        assertNull(scanned(100));
        module.destroy();
    }

    /** The runtime finds a JS method by its name alone, so no two may share one. */
    @Test
    public void eachJsMethodOfAModuleHasItsOwnName() {
        for (Class<?> type : Arrays.asList(PdaModule.class, ReadIcCardModule.class, UhfreaderModule.class,
                ReadWriteModule.class, UdpModule.class)) {
            Set<String> names = new HashSet<>();
            // getMethods also returns public inherited methods, so a name that two annotated
            // overloads share makes names.add return false and fails the test.
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(UniJSMethod.class)) {
                    assertTrue(type.getSimpleName() + "." + method.getName(), names.add(method.getName()));
                }
            }
        }
    }
}
