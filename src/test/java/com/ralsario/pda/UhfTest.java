package com.ralsario.pda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alreno.uhfreaderlib.reader.Tools;
import com.alreno.uhfreaderlib.reader.UhfReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The UHF reader against the stand-in module on /dev/ttyHS4; every test here shares one config. */
@RunWith(RobolectricTestRunner.class)
public class UhfTest {
    private static final String TAG_A = "E2003412B802011212345678";
    private static final String TAG_B = "300833B2DDD9014000000001";
    private static final String TID_B = "E28011606000020A1B2C3D4E";

    private final Host host = new Host();
    private final UhfreaderModule uhf = host.create(new UhfreaderModule());
    private final ReadWriteModule readWrite = host.create(new ReadWriteModule());
    private UhfModuleProcess module;

    @Before
    public void openReader() throws Exception {
        module = new UhfModuleProcess(TAG_A + " E2003412B8020112 0000000000000000",
                TAG_B + " " + TID_B + " 1122334455667788 11111111 22222222");
        assertEquals("connected", host.call(uhf::initUhf).get("data"));
    }

    @After
    public void closeReader() throws Exception {
        // Powers off before the process ends, which also ends any inventory a test left running,
        // such as the one the closePowers test starts last.
        uhf.closePowers();
        module.close();
    }

    private JSONObject tagCommand(String epc, String accessPwd, int membank, String addr, String length) {
        JSONObject data = new JSONObject();
        data.put("EPC", epc);
        data.put("accessPwd", accessPwd);
        data.put("membank", membank);
        data.put("addr", addr);
        data.put("length", length);
        return data;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void continuousInventoryCountsEveryTag() throws Exception {
        uhf.startInventory(host.callback);
        Map<String, Integer> counts = new HashMap<>();
        // Takes up to 200 batches and stops once both tags have a COUNT above 1. Each batch
        // overwrites a tag's entry, so counts holds the latest COUNT for each EPC.
        for (int i = 0; i < 200 && !(counts.getOrDefault(TAG_A, 0) > 1 && counts.getOrDefault(TAG_B, 0) > 1); i++) {
            List<Map<String, Object>> tags = (List<Map<String, Object>>) host.next().get("data");
            for (Map<String, Object> tag : tags) {
                counts.put((String) tag.get("EPC"), (Integer) tag.get("COUNT"));
            }
            // The first entry of every batch is numbered 1.
            assertEquals(1, tags.get(0).get("ID"));
        }
        // Exactly the two field tags, with no other EPC, each seen more than once.
        assertEquals(2, counts.size());
        assertTrue(counts.get(TAG_A) > 1 && counts.get(TAG_B) > 1);
        uhf.stopInventory1();
    }

    @Test
    public void closePowersEndsPollingAndClosesTheReaderAndInventoryStartsAgainWithOneThread() throws Exception {
        UhfReader reader = UhfReader.getInstance();
        uhf.startInventory(host.callback);
        host.next();
        uhf.closePowers();
        // The sleep lets polling wind down. A batch still in flight is waited for and dropped, and
        // after that no callback may come for 500 ms.
        Thread.sleep(300);
        Host.await(host.callbacks, 100);
        host.callbacks.clear();
        assertNull(Host.await(host.callbacks, 500));
        // closePowers must drop the UhfReader singleton, so getInstance now builds a new one.
        assertNotSame(reader, UhfReader.getInstance());
        assertEquals(0, pollingThreads());

        assertEquals("connected", host.call(uhf::initUhf).get("data"));
        uhf.startInventory(host.callback);
        assertFalse(((List<?>) host.next().get("data")).isEmpty());
        uhf.stopInventory1();
        // Starting again after stopInventory1 must not leave a second polling thread; this one is
        // ended by closeReader.
        uhf.startInventory(host.callback);
        assertEquals(1, pollingThreads());
    }

    /**
     * getAllStackTraces lists only live threads, so this counts the InventoryThreads still
     * running.
     */
    private static long pollingThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof UhfreaderModule.InventoryThread).count();
    }

    @Test
    public void readsTheChosenTagsMemory() throws Exception {
        // Bank 2 from word 0 for 6 words is the 12 bytes of TID_B, so the answer shows that the
        // command took TAG_B and not TAG_A.
        assertEquals("serialPort init success",
                host.call(cb -> readWrite.initReadWrite(tagCommand(TAG_B, "11111111", 2, "0", "6"), cb)).get("data"));
        assertEquals("Read Data:" + TID_B, host.call(readWrite::readFrom6C).get("data"));
    }

    @Test
    public void writesWholeWordsOnly() throws Exception {
        // Words 1 and 2 of TAG_B's USER bank are bytes 2 to 5, 33445566, which the two words
        // CAFEBABE replace.
        host.call(cb -> readWrite.initReadWrite(tagCommand(TAG_B, "11111111", 3, "1", "2"), cb));
        assertEquals("write data success!", host.call(cb -> readWrite.write("CAFEBABE", cb)).get("data"));
        assertEquals("Read Data:CAFEBABE", host.call(readWrite::readFrom6C).get("data"));
        // ABC is three hex digits, not a whole number of four-digit words, and is refused with
        // this text.
        assertEquals("The length of the written data is in words:1word=2bytes",
                host.call(cb -> readWrite.write("ABC", cb)).get("data"));
    }

    @Test
    public void aWrongAccessPasswordIsRefused() throws Exception {
        host.call(cb -> readWrite.initReadWrite(tagCommand(TAG_B, "00000000", 3, "0", "1"), cb));
        assertEquals("Read data fail, error code:16", host.call(readWrite::readFrom6C).get("data"));
        assertEquals("write data filed!", host.call(cb -> readWrite.write("1234", cb)).get("data"));
    }

    @Test
    public void aBankLockedForGoodTakesNoWriteAndStaysLocked() throws Exception {
        JSONObject data = tagCommand(TAG_A, "00000000", 3, "0", "1");
        data.put("lockMemSpace", 4);
        data.put("lockType", 3);
        host.call(cb -> readWrite.initReadWrite(data, cb));
        assertEquals("Lock success", host.call(readWrite::lock_6c).get("data"));
        // The write to bank 3 is refused after the lock, so the lock covered the USER bank for
        // good.
        assertEquals("write data filed!", host.call(cb -> readWrite.write("1234", cb)).get("data"));
        JSONObject unlock = new JSONObject();
        unlock.put("lockType", 0);
        host.call(cb -> readWrite.initReadWrite(unlock, cb));
        assertEquals("Lock fail", host.call(readWrite::lock_6c).get("data"));
    }

    @Test
    public void killNeedsTheTagsKillPassword() throws Exception {
        // The same data goes through initReadWrite again each time killPwd changes, so that kill6C
        // uses the new password.
        JSONObject data = tagCommand(TAG_B, "11111111", 1, "2", "6");
        data.put("killPwd", "00000000");
        host.call(cb -> readWrite.initReadWrite(data, cb));
        // A zero kill password gets its own message, apart from the wrong-password one below.
        assertEquals("kill failed when password is 0", host.call(readWrite::kill6C).get("data"));
        data.put("killPwd", "22222223");
        host.call(cb -> readWrite.initReadWrite(data, cb));
        // 22222223 is one off TAG_B's kill password 22222222.
        assertEquals("kill fail", host.call(readWrite::kill6C).get("data"));
        data.put("killPwd", "22222222");
        host.call(cb -> readWrite.initReadWrite(data, cb));
        assertEquals("kill success", host.call(readWrite::kill6C).get("data"));
        // Once TAG_B is killed, only TAG_A answers an inventory.
        List<byte[]> seen = UhfReader.getInstance().inventoryRealTime();
        assertEquals(1, seen.size());
        assertEquals(TAG_A, Tools.Bytes2HexString(seen.get(0), seen.get(0).length));
    }

    @Test
    public void theLibrarysOtherCalls() throws Exception {
        UhfReader reader = UhfReader.getInstance();
        UhfReader.uhfOpenPower();
        UhfReader.uhfClosePower();
        assertEquals("UHF stand-in module", new String(reader.getHardwareVersion()));
        assertTrue(reader.getFirmware().length > 0 && reader.getManufacturer().length > 0);
        assertTrue(reader.setBaudrate(115200));
        assertTrue(reader.setOutputPower(20));
        assertTrue(reader.setWorkArea(2));
        assertFalse(reader.setWorkArea(9));
        assertEquals(0, reader.setFrequency(1, 3, 6));
        // setFrequency(7) stores channel 7, and getFrequency reads it back.
        assertTrue(reader.setFrequency(7));
        assertEquals(7, reader.getFrequency());
        assertTrue(reader.setFHSS(true));
        assertTrue(reader.setModemParam(1, 2, 300));
        // 300 is 0x012C, which gives the last two bytes 1 and 44.
        assertArrayEquals(new byte[] {1, 2, 1, 44}, reader.getModemParam());
        assertTrue(reader.setSensitivity(5));
        // setSensitivity keeps the first two bytes and makes the last two 0 and 5.
        assertArrayEquals(new byte[] {1, 2, 0, 5}, reader.getModemParam());
        reader.setRecvParam(3, 6, 432);
        assertArrayEquals(new byte[] {3, 6, 1, (byte) 0xB0}, reader.getModemParam());
        assertEquals(2, reader.inventoryRealTime().size());
        assertEquals(2, reader.getRssiList().size());

        // tag commands take the tag that the Select matches (here by its TID), or any tag in mode 01
        byte[] pwdB = Tools.HexString2Bytes("11111111");
        // Bank 2 (TID) from bit 0 for 64 bits is the first 16 hex digits of TID_B; TAG_A's TID
        // differs there, so only TAG_B matches.
        reader.setSelectPara((byte) 0, (byte) 0, (byte) 2, 0, (byte) 64, false, Tools.HexString2Bytes(TID_B.substring(0, 16)));
        reader.setSelectMode((byte) 0);
        // Bank 1 from word 2 for 6 words skips the CRC and PC words and gives the 12-byte EPC.
        assertEquals(TAG_B, Tools.Bytes2HexString(reader.readFrom6C(1, 2, 6, pwdB), 12));
        assertTrue(reader.unSelect());
        // TAG_A is first in the field, and its access password of 0 lets any password through.
        assertEquals(TAG_A, Tools.Bytes2HexString(reader.readFrom6C(1, 2, 6, new byte[4]), 12));

        // a multiple inventory's notices are passed over by the commands after it
        assertTrue(reader.inventoryMulti());
        Thread.sleep(200);
        reader.stopInventoryMulti();
        // 7 is the channel set above, so the answer read here belongs to getFrequency and not to a
        // notice.
        assertEquals(7, reader.getFrequency());

        reader.selectEpc(Tools.HexString2Bytes(TAG_B));
        // Access password 11111111, then lock payload 0x000C02: mask bits 0x0C00 pick the USER
        // area, and action bits 10 give it state 2, locked to writes made without the access
        // password.
        byte[] lockUser = {0x11, 0x11, 0x11, 0x11, 0x00, 0x0C, 0x02};
        assertTrue(reader.lock6CwithPayload(lockUser, 0));
        // TAG_B has a non-zero access password, so state 2 still lets a write that gives that
        // password through.
        assertTrue(reader.writeTo6C(pwdB, 3, 0, 1, new byte[] {0x12, 0x34}));
        assertFalse(reader.kill6C(Tools.HexString2Bytes("22222221"), 1));
        assertTrue(reader.kill6C(Tools.HexString2Bytes("22222222"), 1));
        assertEquals(1, reader.inventoryRealTime().size());
        // 0x00 + 0x22 + 0x00 + 0x01 = 0x23.
        assertEquals((byte) 0x23, reader.checkSum(new byte[] {0x00, 0x22, 0x00, 0x01}));
    }
}
