/*
 * Drives continuous UHF tag inventory for uni-app JavaScript. initUhf prepares the beep, the tag
 * list and the shared reader. startInventory records the callback and starts one InventoryThread,
 * which polls the reader about every 40 ms while startFlag is set and beeps on each non-empty
 * poll. Each tag string goes to addToList, which updates a per-EPC count on the UI thread and
 * sends the whole numbered list to the callback. closePower, reached from closePowers, destroy or
 * onActivityDestroy, ends the thread, closes the reader and writes 0 to a control file that
 * openPower sets to 1.
 */
package com.ralsario.pda;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alreno.uhfreaderlib.reader.Tools;
import com.alreno.uhfreaderlib.reader.UhfReader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UhfreaderModule extends UniDestroyableModule {

    /**
     * runFlag is set while the polling thread runs; clearing it ends the thread, and the next
     * startInventory starts a new one. startFlag only pauses and resumes polling.
     */
    private volatile boolean runFlag = false;

    /**
     * Set by startInventory and cleared by stopInventory1; while it is false the thread keeps
     * running but skips the reader.
     */
    private volatile boolean startFlag = false;

    private UhfReader reader;

    /**
     * Replaced on each startInventory, so tag updates go to the most recent caller.
     */
    private UniJSCallback jsCallback;

    /**
     * listEPC is created in initUhf and changed only inside addToList's UI-thread runnable;
     * listMap is rebuilt from it on every update.
     */
    private ArrayList<EPC> listEPC;
    private ArrayList<Map<String, Object>> listMap;

    /**
     * 初始化超高频
     * @param callback
     */
    @UniJSMethod
    public void initUhf(UniJSCallback callback) {
        try {
            // Must run before startInventory, because polling plays the beep and addToList uses
            // listEPC.
            Util.initSoundPool(mUniSDKInstance.getContext());
            listEPC=new ArrayList<EPC>();
            UhfReader.setPortPath("/dev/ttyHS4");
            reader = UhfReader.getInstance();
            if (reader != null) {
                Util.play();
                handleCallback(200, "success", "connected", callback);
                Toast.makeText(mUniSDKInstance.getContext(), "connected", Toast.LENGTH_LONG).show();
            } else {
                handleCallback(500, "error", "failed to open serial port", callback);
                Toast.makeText(mUniSDKInstance.getContext(), "failed to open serial port", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            handleCallback(500, "error", e.getMessage(), callback);
            Toast.makeText(mUniSDKInstance.getContext(), "An error occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @UniJSMethod
    public void openPower(){
        try {
            // openPower and closePower write 1 and 0 to this same file.
            FileWriter fileWriter = new FileWriter("/sys/ruisike/idLdoGpio");
            fileWriter.write("1");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @UniJSMethod
    public void closePowers(){
        closePower();
    }

    /**
     * 开始连续盘点
     * @param callback
     */
    @UniJSMethod
    public void startInventory(UniJSCallback callback) {
      jsCallback=callback;
        // runFlag keeps a second start from launching another thread while one runs.
        startFlag = true;
        // If a thread is already running, even while paused, it simply resumes and reports to the
        // new callback.
        if (!runFlag) {
            runFlag = true;
            try {
                InventoryThread inventoryThread = new InventoryThread();
                inventoryThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                handleCallback(500,"fail",e.getMessage(),callback);
            }

        }
    }

    /**
     * 停止连续盘点
     */
    @UniJSMethod
    public void stopInventory1() {
        startFlag = false;
    }

    class InventoryThread extends Thread{

        private List<byte[]> epcList;
        private List<Integer> rssiList;
        @Override
        public void run() {
            super.run();
            // runFlag is checked once per pass, so after closePower clears it the thread ends
            // within one poll plus the 40 ms sleep.
            while (runFlag) {
                if (startFlag) {
                    epcList = reader.inventoryRealTime();
                    rssiList = reader.getRssiList();
                    if (epcList != null && !epcList.isEmpty()) {
                        // One beep per non-empty poll, not per tag.
                        Util.play();
                        for (byte[] epc : epcList) {
                            if (epc != null) {
                                // The hex string is the key addToList counts by.
                                String epcStr = Tools.Bytes2HexString(epc,
                                        epc.length);
                                addToList(listEPC,epcStr);
                            }
                        }
                    }
                    epcList = null;
                }
                try {
                    // An interrupt is reported to the callback but does not end the loop.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    handleCallback(500,"fail",e.getMessage(),jsCallback);
                }
            }
        }

    }


    /**
     * Posting the work to the UI thread makes list updates run one at a time there, even though
     * polling happens on another thread.
     */
    private void addToList(final List<EPC> list, final String epc) {

        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                if (!list.isEmpty()) {
                    boolean hasExisted = false;

                    // Linear search: a matching EPC has its count raised, and reaching the last
                    // entry without a match appends a new entry with count 1. Example: from [A:2,
                    // B:1], epc B gives [A:2, B:2], while epc C gives [A:2, B:1, C:1].
                    for (int i = 0; i < list.size(); i++) {
                        EPC mEPC = list.get(i);
                        if (epc.equals(mEPC.getEpc())) {
                            mEPC.setCount(mEPC.getCount() + 1);
                            list.set(i, mEPC);
                            hasExisted = true;
                            break;
                        }
                        if (!hasExisted && i == list.size() - 1) {
                            EPC epcTag = new EPC();
                            epcTag.setEpc(epc);
                            epcTag.setCount(1);
                            list.add(epcTag);
                            // stop here so the new tag is not counted again
                            break;
                        }
                    }
                } else {
                    EPC epcTag = new EPC();
                    epcTag.setEpc(epc);
                    epcTag.setCount(1);
                    list.add(epcTag);
                }
                listMap = new ArrayList<>();
                // IDs are 1-based list positions; addToList only appends, so a tag keeps its ID
                // until initUhf creates a new list.
                int idx = 1;
                for (EPC tag : list) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ID", idx);
                    map.put("EPC", tag.getEpc());
                    map.put("COUNT", tag.getCount());
                    idx++;
                    listMap.add(map);
                }
                // Sends the whole list each time, not just the tag that changed.
                handleCallback(200,"success",listMap,jsCallback);
            }
        };
        mUniSDKInstance.runOnUiThread(runnable);
    }

    /**
     * Same code, message and data envelope as ReadWriteModule; keep-alive lets the inventory
     * callback fire repeatedly.
     */
    public void handleCallback(int code , String message , Object data , UniJSCallback callback){
        JSONObject res = new JSONObject();
        res.put("code",code);
        res.put("message",message);
        res.put("data",data);
        callback.invokeAndKeepAlive(res);
    }

    private void closePower(){
        runFlag = false;
        // reader is null if initUhf never ran, hence the check.
        if (reader != null) {
            reader.close();
        }
        try {
            FileWriter fileWriter = new FileWriter("/sys/ruisike/idLdoGpio");
            fileWriter.write("0");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like openPower, but sets two other control files to 1; r800cPowerDown writes 0 to the same
     * two files.
     */
    private void r800cPowerUp(){
        try {
            FileWriter fileWriter = new FileWriter("/sys/devices/platform/soc/soc:meig_ruisike_demo/idLdoGpio");
            fileWriter.write("1");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileWriter fileWriter = new FileWriter("/sys/devices/platform/soc/soc:meig_ruisike_demo/uartChangeGpio");
            fileWriter.write("1");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void r800cPowerDown() {
        try {
            FileWriter fileWriter = new FileWriter("/sys/devices/platform/soc/soc:meig_ruisike_demo/idLdoGpio");
            fileWriter.write("0");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileWriter fileWriter = new FileWriter("/sys/devices/platform/soc/soc:meig_ruisike_demo/uartChangeGpio");
            fileWriter.write("0");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void destroy() {
        closePower();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // closePower below also clears runFlag and closes the reader, so these steps run twice on
        // this path.
        runFlag = false;
        if (reader != null) {
            reader.close();
        }
        closePower();//关闭电源
    }

}
