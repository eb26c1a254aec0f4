package uts.sdk.modules.utsRskapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.util.Base64;

import io.dcloud.uts.UTSAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** The printer, with its paper read back from the stand-in's paper file, and the battery level. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    /**
     * A relative path, resolved against the test's working directory; initByJs leaves 1 in it and
     * destroyByJs 0.
     */
    private static final Path GPIO = Paths.get("sys/ruisike/GPIO111");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path paper;

    @Before
    public void powerOn() throws IOException {
        paper = folder.newFile().toPath();
        // Set before initByJs so that every print in this test lands in this test's own empty
        // file.
        System.setProperty("printer.paper", paper.toString());
        assertTrue(IndexKt.initByJs());
    }

    @After
    public void powerOff() {
        // Runs after every test, including one that already powered the printer off.
        IndexKt.destroyByJs();
    }

    private List<String> paper() throws IOException {
        return Files.readAllLines(paper);
    }

    @Test
    public void powersOnAndOffByTheGpioFileAndPrintsOnlyWhileOn() throws Exception {
        assertEquals("1", Files.readString(GPIO));
        assertFalse(IndexKt.destroyByJs());
        assertEquals("0", Files.readString(GPIO));
        // With the power off the print answers -1 and nothing reaches the paper.
        assertEquals(-1, IndexKt.PrintCharsByJs("late"));
        assertEquals(0, paper().size());
    }

    @Test
    public void printsTextAlignedAndEnlarged() throws Exception {
        assertEquals(0, IndexKt.PrintInitByJs());
        IndexKt.PrintSetLayoutByJs(1);
        assertEquals(0, IndexKt.PrintCharsByJs("AB"));
        IndexKt.PrintSetLayoutByJs(2);
        IndexKt.PrintCharsByJs("AB");
        IndexKt.PrintSetLayoutByJs(0);
        IndexKt.PrintFontMagnifyByJs(16);
        IndexKt.PrintCharsByJs("AB");
        IndexKt.PrintFontMagnifyByJs(1);
        IndexKt.PrintCharsByJs("AB");
        IndexKt.PrintFontMagnifyByJs(17);
        IndexKt.PrintCharsByJs("AB");
        IndexKt.PrintFontMagnifyByJs(0);
        IndexKt.PrintCharsByJs("AB");
        assertEquals(0, IndexKt.PrintLinesByJs(2));
        // The paper is 32 wide, so centred AB gets (32 - 2) / 2 = 15 spaces and right-aligned AB
        // gets 30. Magnify 16 spaces the letters, 1 prints the line twice, 17 does both and 0
        // prints it plainly, and PrintLines(2) adds two empty lines.
        assertEquals(Arrays.asList(" ".repeat(15) + "AB", " ".repeat(30) + "AB", "A B", "AB", "AB", "A B", "A B",
                "AB", "", ""), paper());
    }

    @Test
    public void printsABarcodeWithItsTextPlaced() throws Exception {
        IndexKt.SetTextPositionByJs(2);
        assertEquals(0, IndexKt.printBarCodeByJs("123"));
        IndexKt.SetTextPositionByJs(1);
        IndexKt.printBarCodeByJs("456");
        IndexKt.SetTextPositionByJs(0);
        IndexKt.printBarCodeByJs("789");
        assertEquals(Arrays.asList("123", "[CODE128 x2 123]", "[CODE128 x2 456]", "[CODE128 x2 789]", "789"), paper());
    }

    @Test
    public void printsAQrCode() throws Exception {
        assertEquals(0, IndexKt.printQRByJs("PDA-ITEM-0042"));
        assertEquals(Arrays.asList("[QR 2x4 PDA-ITEM-0042]"), paper());
    }

    @Test
    public void printsAnImageGivenAsBase64() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 4 PNG, which the printer decodes back to its size.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(IndexKt.PrintBitmapByJsByJs(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)));
        assertEquals(Arrays.asList("[IMAGE 8x4]"), paper());
    }

    @Test
    public void feedsToTheBlackMark() throws Exception {
        // The mark search has to be opened first, or printing the mark answers -1.
        assertEquals(0, IndexKt.openPrintMarkByJs());
        assertEquals(0, IndexKt.printMarkByJs());
        assertEquals(Arrays.asList("[BLACK MARK]"), paper());
    }

    @Test
    public void batteryLevelAsAPercentage() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        UTSAndroid.INSTANCE.setAppContext(application);
        assertEquals("76%", IndexKt.getBatteryCapacityByJs());
        UTSAndroid.INSTANCE.setAppContext(null);
        // With no app context the level comes out as 0%.
        assertEquals("0%", IndexKt.getBatteryCapacityByJs());
    }
}
