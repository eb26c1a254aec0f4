/*
 * Bridges a scanner SDK to uni-app JavaScript. initPda registers a receiver for scan-result
 * broadcasts and connects the scanner, and the receiver forwards each scanned string to JavaScript
 * as a global "scanner" event. The other methods drive the scanner directly and report through
 * handleCallback, and they depend on initPda having set the scanner field. A background thread can
 * re-trigger scanning once a second until stopped, and the destroy hooks unregister the receiver.
 */
package com.ralsario.pda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONObject;
import com.rsk.scandemon6603.Scanner;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.HashMap;
import java.util.Map;

public class PdaModule extends UniDestroyableModule {

    /**
     * Both registrations filter only on this action, so scans arrive only when a broadcast carries
     * exactly this string.
     */
    private static final String SCAN_ACTION = "com.scanner.result";
    //对接pda工控机

    Scanner scanner;
    public UniJSCallback jsCallback;


    /**@description 初始化pda连接
     */
    @UniJSMethod(uiThread = false)
    public void initPda(UniJSCallback callback) {
        try {
            IntentFilter filter = new IntentFilter(); //广播过滤器
            filter.addAction(SCAN_ACTION); //添加要过滤的信息
            // Unregistering the previous receiver before replacing it keeps a single registration,
            // so calling initPda again does not deliver each scan twice.
            if(scannerReceiver!=null){
                mUniSDKInstance.getContext().unregisterReceiver(scannerReceiver);
            }
             scannerReceiver = new ScannerReceiver();
            mUniSDKInstance.getContext().registerReceiver(scannerReceiver,filter);  //注册监听
            scanner = Scanner.getInstance();
            // Success is reported only from onConnected, after scan mode 0 is set, so the callback
            // fires asynchronously, or not at all if the connection never completes. Failure is
            // reported only for exceptions thrown here.
            Scanner.getInstance().connect(mUniSDKInstance.getContext(), new Scanner.ScannerConnection() {
                @Override
                public void onConnected() {
                    scanner.setScanMode(0);
                    handleCallback(200, "success", "SDK初始化连接成功", callback);
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
            handleCallback(100, "fail", "SDK初始化连接失败"+e.getMessage(), callback);
        }


    }
    /**@description 客户端加载完成后再次加载广播监听
     */
    @UniJSMethod(uiThread = false)
    public void initRecevier(UniJSCallback callback) {
        try {
            IntentFilter filter = new IntentFilter(); //广播过滤器
            filter.addAction(SCAN_ACTION); //添加要过滤的信息
            jsCallback = callback;
            // This either creates the receiver or unregisters the existing one, then registers it,
            // so it ends up registered exactly once whichever branch runs.
            if(scannerReceiver==null){
                scannerReceiver = new ScannerReceiver();
            }else{
                mUniSDKInstance.getContext().unregisterReceiver(scannerReceiver);
            }
            mUniSDKInstance.getContext().registerReceiver(scannerReceiver,filter);  //注册监听
            handleCallback(200, "success", "开启initRecevier监听", callback);
        }catch (Exception e) {
            e.printStackTrace();
            handleCallback(100, "fail", "initRecevier失败"+e.getMessage(), callback);
        }
    }

    /**@description pda工控机广播
     */
    public class ScannerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The "data" extra is forwarded as it is, null included; on an exception the same
                // event carries the message with status "fail".
                String resultStr = intent.getStringExtra("data");
                Map<String, Object> data = new HashMap<>();
                data.put("data", resultStr);
                data.put("status", "success");
                //这里调用UniSDKinstance实例的fireGlobalEventCallback方法，该方法属于全局的广播发送方式，

                mUniSDKInstance.fireGlobalEventCallback("scanner", data);
            }catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> data = new HashMap<>();
                data.put("data", e.getMessage());
                data.put("status", "fail");
                mUniSDKInstance.fireGlobalEventCallback("scanner", data);
            }
        }
    }

    /**@description 处理返回数据
     */

    public void handleCallback(int code, String message, Object data, UniJSCallback uniJSCallback) {
        // Wraps the result as {code, message, data}, so (200, "success", "x") gives
        // {"code":200,"message":"success","data":"x"}. invokeAndKeepAlive keeps the callback
        // usable, which openOrStopNewScanner needs because it reports three times on open.
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        json.put("data", data);
        uniJSCallback.invokeAndKeepAlive(json);

    }
    @UniJSMethod(uiThread = false)
    public void open() {
        // scanner is assigned only in initPda, so this call and the other scanner calls below
        // throw a NullPointerException if initPda has not run.
        scanner.open();
    }
    @UniJSMethod(uiThread = false)
    public void close() {
        scanner.close();
    }
    @UniJSMethod(uiThread = false)
    public void start() {
        // Mode 0 is forced before every start, overriding any mode set through setScanMode.
        scanner.setScanMode(0);
        scanner.start();
    }
    @UniJSMethod(uiThread = false)
    public void stop() {
        scanner.stop();
    }
    @UniJSMethod(uiThread = false)
    public void setSound(boolean play) {
        scanner.setSound(play);
    }
    @UniJSMethod(uiThread = false)
    public void setVibrator(boolean play) {
        scanner.setVibrator(play);
    }

    @UniJSMethod(uiThread = false)
    public void openNewScanner(boolean open, UniJSCallback callback){
        openOrStopNewScanner(open, callback);
    }
    @UniJSMethod(uiThread = false)
    public void setScanMode(int mode){
        scanner.setScanMode(mode);
    }
    @UniJSMethod(uiThread = false)
    public void getScanMode(UniJSCallback callback){
       handleCallback(200, "success", scanner.getScanMode(), callback);
    }
    @UniJSMethod(uiThread = false)
    public void setEndKey(final int endKey){
        scanner.setEndKey(endKey);
    }
    @UniJSMethod(uiThread = false)
    public void getEndKey(final UniJSCallback callback){
        handleCallback(200, "success", scanner.getEndKey(), callback);
    }
    @UniJSMethod(uiThread = false)
    public void setDes(String des){
        scanner.setDes(des);
    }
    @UniJSMethod(uiThread = false)
    public void getDes(final UniJSCallback callback){
        handleCallback(200, "success", scanner.getDes(), callback);
    }

    public static int scanMode = 1;
    /**
     * Volatile so the loop thread sees a stop request written from another thread.
     */
    private volatile boolean runFlag = false;
    public void openOrStopNewScanner(boolean open, UniJSCallback callback){
        if (open) {
            scanner.open();
            handleCallback(200, "success", "start："+scanner.IsOpen(), callback);
            handleCallback(200, "success", "open end："+scanner.IsOpen(), callback);
            runFlag = true;
            scanner.setContinuity(true);
            // Each pass triggers a scan and then sleeps 1000 ms, so scanning repeats about once a
            // second while runFlag stays true; an interrupt only cuts that sleep short.
            new Thread(new Runnable() {
                @Override
                public void run() {
                        while (runFlag) {
                            try {
                                scanner.start();
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                }
            }).start();
            handleCallback(200, "success", "判断xin扫描头是否打开打开ok："+scanner.IsOpen(), callback);
        } else {
            // Clearing the flag ends the loop at its next check, up to about a second later; the
            // thread is not joined, so it exits after this method has already returned.
            runFlag = false;
            scanner.stop();
            scanner.setContinuity(false);//关闭连续扫描
            handleCallback(200, "success", "判断xin扫描头是否打开::::没打开"+scanner.IsOpen(), callback);
        }
    }


    /**
     * uni-app UniDestroyableModule回调
     */
    @Override
    public void destroy() {
        // Both destroy hooks unregister and null the field, so whichever runs second finds null
        // and skips a second unregister.
        if(scannerReceiver!=null){
            mUniSDKInstance.getContext().unregisterReceiver(scannerReceiver);
            scannerReceiver = null;
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if(scannerReceiver!=null){
            mUniSDKInstance.getContext().unregisterReceiver(scannerReceiver);
            scannerReceiver = null;
        }
    }
    /**
     * Shared by initPda, initRecevier and both destroy hooks; null means no registration is held.
     */
    public ScannerReceiver scannerReceiver;

}
