/*
 * Drives every module in turn through one shared page instance, in the order a page would: the
 * barcode scanner, the ID card reader, the UHF reader inside a UhfModuleProcess scope, the UDP
 * link against a loopback peer, and then the printer and battery functions through IndexKt. The
 * app start hook and the UTS context must be set before any module is made. Work that modules post
 * to the main looper only runs when runFor idles it, so each step that expects a callback or event
 * is followed by a wait.
 */
package com.ralsario.pda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.BatteryManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uts.UTSAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import uts.sdk.modules.utsRskapi.IndexKt;

/**
 * Plays the uni-app runtime's part, on Robolectric as the Android host: starts the app, makes each
 * module with a stand-in page instance and calls the JS methods that a page would, module after
 * module, printing every callback and global event as it arrives. Its inputs are stubs/barcodes.txt,
 * stubs/idcard.properties and stubs/tags.txt; the printer's paper goes to target/paper.txt.
 * Start it with: mvn test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * The one page instance that all modules share; its listener prints every global event a
     * module fires.
     */
    private final UniSDKInstance page = new UniSDKInstance(RuntimeEnvironment.getApplication(),
            (name, params) -> System.out.println("global event " + name + ": " + params));

    /**
     * A module reaches the page only through mUniSDKInstance, so it must be set before any of its
     * JS methods is called.
     */
    private <T extends UniModule> T create(T module) {
        module.mUniSDKInstance = page;
        return module;
    }

    /**
     * Labels each callback's data with the method that was called, so interleaved output can be
     * told apart.
     */
    private static UniJSCallback print(String method) {
        return data -> System.out.println(method + " -> " + data);
    }

    /** Lets the app run for a while, as the page waits. */
    private static void runFor(long millis) throws InterruptedException {
        // Idles the main looper every 20 ms until the time is up, so runFor(200) runs about ten
        // idles; a callback posted in that time is printed.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Runs the app start hook before any module exists, as the app would at launch.
        new HdAppProxy().onCreate(application);
        // IndexKt's printer and battery calls below need this context.
        UTSAndroid.INSTANCE.setAppContext(application);

        // Opens the scanner, then starts two scans with a wait after each, so that each scan's
        // event can arrive.
        PdaModule scanner = create(new PdaModule());
        scanner.initPda(print("initPda"));
        scanner.open();
        scanner.start();
        runFor(200);
        scanner.start();
        runFor(200);

        // The card reader needs power: reads are made after powerUp and before powerDown.
        ReadIcCardModule card = create(new ReadIcCardModule());
        card.powerUp(print("powerUp"));
        card.startRead(print("startRead"));
        card.startReadCardID(print("startReadCardID"));
        card.getSamId(print("getSamId"));
        card.powerDown(print("powerDown"));

        // Each line of tags.txt is one tag; the project.basedir property must point at the project
        // for the file to be found.
        String[] tags = Files.readAllLines(Paths.get(System.getProperty("project.basedir"), "stubs", "tags.txt"))
                .toArray(new String[0]);
        try (UhfModuleProcess module = new UhfModuleProcess(tags)) {
            UhfreaderModule uhf = create(new UhfreaderModule());
            uhf.initUhf(print("initUhf"));
            uhf.startInventory(print("startInventory"));
            runFor(300);
            uhf.stopInventory1();
            runFor(200);
            ReadWriteModule readWrite = create(new ReadWriteModule());
            // The EPC is the first space-separated field of the second line, so tags.txt needs at
            // least two lines.
            JSONObject tag = JSON.parseObject("{\"EPC\":\"" + tags[1].split(" ")[0]
                    + "\",\"accessPwd\":\"00000000\",\"membank\":3,\"addr\":\"0\",\"length\":\"2\"}");
            readWrite.initReadWrite(tag, print("initReadWrite"));
            readWrite.readFrom6C(print("readFrom6C"));
            // Reads before and after the write, so the output shows the write's effect.
            readWrite.write("CAFEBABE", print("write"));
            readWrite.readFrom6C(print("readFrom6C"));
            uhf.closePowers();
        }

        // Port 0 lets the system pick a free port for the peer, which the conf then names as
        // host_port.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            UdpModule udp = create(new UdpModule());
            JSONObject conf = JSON.parseObject("{\"host_ip\":\"127.0.0.1\",\"host_port\":" + peer.getLocalPort()
                    + ",\"local_port\":0,\"local_id\":\"pda-1\",\"header\":{}}");
            udp.startServer(print("startServer"), conf);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            // The first datagram is the init packet that startServer sends; the second is the
            // wrapped message.
            peer.receive(packet);
            System.out.println("peer got: " + new String(packet.getData(), 0, packet.getLength()));
            System.out.println("sendMessage -> " + udp.sendMessage(JSON.parseObject("{\"act\":\"hello\"}"), null));
            peer.receive(packet);
            System.out.println("peer got: " + new String(packet.getData(), 0, packet.getLength()));
            // Replies to the sender's address, which is the module's local port; the wait lets the
            // callback print it.
            peer.send(new DatagramPacket("welcome".getBytes(), 7, packet.getSocketAddress()));
            runFor(300);
        }

        // Robolectric, the Android host here, reports no battery level until it is given one
        shadowOf(application.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        System.out.println("initByJs -> " + IndexKt.initByJs());
        System.out.println("PrintCharsByJs -> " + IndexKt.PrintCharsByJs("PDA example receipt"));
        System.out.println("printBarCodeByJs -> " + IndexKt.printBarCodeByJs("6901234567892"));
        System.out.println("printQRByJs -> " + IndexKt.printQRByJs("PDA-ITEM-0042"));
        // Reads the capacity of 76 set above.
        System.out.println("getBatteryCapacityByJs -> " + IndexKt.getBatteryCapacityByJs());
        System.out.println("destroyByJs -> " + IndexKt.destroyByJs());
        // The printer output is read from the printer.paper property after destroyByJs.
        System.out.println("the paper: " + System.getProperty("printer.paper"));
    }
}
