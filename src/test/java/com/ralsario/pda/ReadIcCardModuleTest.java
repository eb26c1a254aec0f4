/*
 * Tests the app start hook and ReadIcCardModule through Host. Each test first runs the start hook,
 * and cardOnReader writes the card text as UTF-8 to a temporary file named by the icard.file
 * property. The card is key=value lines, and the tests check each callback's code, 200 or 100, and
 * its data.
 */
package com.ralsario.pda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;

import com.alibaba.fastjson.JSONObject;
import com.ralsario.hda.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app start hook and the ID card reader, with the card on the stand-in reader given by a file. */
@RunWith(RobolectricTestRunner.class)
public class ReadIcCardModuleTest {
    /**
     * The card's lines: sam for getSamId, name, and id_num for startReadCardID.
     */
    private static final String CARD = "sam=05.01-20240101-0012345\nname=张三\nid_num=110101199001011234\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    private final ReadIcCardModule module = host.create(new ReadIcCardModule());

    @Before
    public void appStarts() {
        new HdAppProxy().onCreate(RuntimeEnvironment.getApplication());
    }

    private void cardOnReader(String card) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), card.getBytes(StandardCharsets.UTF_8));
        // The file is read again on each read: readsTheCardsTextWithAndWithoutAFingerprint changes
        // the card between two reads without power cycling.
        System.setProperty("icard.file", file.getPath());
    }

    @Test
    public void appStartKeepsTheContextAndReadiesTheBeepThatAReadPlays() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The start hook keeps the application context for InitApp.
        assertSame(application.getApplicationContext(), InitApp.getContext());
        cardOnReader(CARD);
        host.call(module::powerUp);
        assertEquals(200, host.call(module::startRead).get("code"));
        // sSoundPool is private and static, so it is taken by reflection; Robolectric's shadow
        // records which resources were played.
        Field pool = SoundPoolUtil.class.getDeclaredField("sSoundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.voice_didi));
    }

    @Test
    public void readsTheCardsTextWithAndWithoutAFingerprint() throws Exception {
        // The finger value is hex text: 4301FF becomes the bytes 0x43, 0x01, 0xFF.
        cardOnReader(CARD + "finger=4301FF\n");
        assertEquals("powerUp: 上电成功", host.call(module::powerUp).get("data"));
        JSONObject card = host.call(module::startRead).getJSONObject("data");
        assertEquals("包含指纹信息", card.get("msg"));
        assertArrayEquals(new byte[] {0x43, 0x01, (byte) 0xFF}, (byte[]) card.get("finger"));
        assertTrue(card.getString("mInfo").contains("name=张三"));

        cardOnReader(CARD);
        card = host.call(module::startRead).getJSONObject("data");
        assertEquals("无指纹信息", card.get("msg"));
        assertTrue(card.getString("mInfo").contains("id_num=110101199001011234"));
        assertEquals("powerDown: 下电成功", host.call(module::powerDown).get("data"));
    }

    @Test
    public void readsTheCardNumberAndTheSamId() throws Exception {
        cardOnReader(CARD);
        host.call(module::powerUp);
        // The card number is the id_num line's value.
        assertEquals("110101199001011234", host.call(module::startReadCardID).getJSONObject("data").get("mInfo"));
        // getSamId's text is a prefix followed by the sam line's value.
        assertEquals("SamID：05.01-20240101-0012345", host.call(module::getSamId).get("data"));
    }

    @Test
    public void readingFailsWithoutPowerOrCard() throws Exception {
        cardOnReader(CARD);
        // Without power, all three reads answer code 100.
        host.call(module::powerDown);
        assertEquals(100, host.call(module::startRead).get("code"));
        assertEquals(100, host.call(module::startReadCardID).get("code"));
        assertEquals(100, host.call(module::getSamId).get("code"));
        // A card with only a sam line: startRead fails with 100, but getSamId still answers 200.
        cardOnReader("sam=05.01-20240101-0012345\n");
        host.call(module::powerUp);
        assertEquals(100, host.call(module::startRead).get("code"));
        assertEquals(200, host.call(module::getSamId).get("code"));
    }
}
