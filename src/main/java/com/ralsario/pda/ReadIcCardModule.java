/*
 * Exposes a card reader SDK to uni-app JavaScript: powering the module up and down, reading the
 * full card record or only its ID number, and reading the SAM id. Each SDK call returns an int,
 * and 0 is treated as success. Every outcome goes back through handleCallback with code 200, 100
 * or 500. Successful card reads also play a beep, and the module is closed when it or its activity
 * is destroyed.
 */
package com.ralsario.pda;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.rsk.api.ICard;
import com.rsk.api.ICardInfo;
import com.rsk.printerlibrary.PrinterManager;
import com.ralsario.hda.R;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;


public class ReadIcCardModule extends UniDestroyableModule {


    /**
     * 获取IC卡实名信息
     * @param callback
     */

    @UniJSMethod
    public void startRead(UniJSCallback callback) {
        JSONObject json = new JSONObject();
        try {
            ICardInfo info = new ICardInfo();
            // ReadAll fills info in place; only a return of 0 takes the success path.
            int code = ICard.ReadAll(info);
            Log.d("TAG", "ReadSAM: 读取结果返回信息是否成功" + code);
            if (code == 0) {
                info.getPhotoBitmap();
                String mInfo = info.toString();
                Log.d("TAG", "ReadSAM: 读取结果返回信息是否包含指纹信息" + info.id_num);

                // When fingerprint bytes are present they are added raw under "finger". This inner
                // object is then nested as data, so JavaScript receives {code, message,
                // data:{code, message, msg, mInfo[, finger]}}.
                if (info.finger != null) {
                    final byte[] finger = info.finger;
                    final BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    BitmapFactory.decodeByteArray(finger, 0, finger.length, opt);
                    json.put("code", 200);
                    json.put("message", "success");
                    json.put("msg", "包含指纹信息");
                    json.put("mInfo", mInfo);
                    json.put("finger", finger);
                } else {
                    json.put("code", 200);
                    json.put("message", "success");
                    json.put("msg", "无指纹信息");
                    json.put("mInfo", mInfo);
                }
                handleCallback(200, "success", json, callback);
                // The beep plays only after a successful result has been sent, never on failure or
                // exception.
                SoundPoolUtil.loadAndPlay(R.raw.voice_didi, 0.8f, 0);
            }else{
                handleCallback(100, "fail", "读取失败：" + info.toString(), callback);
            }

        }catch (Exception e) {
            // Any exception, including one thrown by the SDK, maps to code 500 with its message
            // and no beep.
            handleCallback(500, "error", "发生异常："+e.getMessage(), callback);
        }
    }

    /**
     * 获取身份证号码
     * @param callback
     */

    @UniJSMethod
    public void startReadCardID(UniJSCallback callback) {
        JSONObject json = new JSONObject();
        try {
            ICardInfo info = new ICardInfo();
            int code = ICard.ReadAll(info);
            Log.d("TAG", "ReadSAM: 读取结果返回信息是否成功" + code);
            if (code == 0) {
                json.put("code", 200);
                json.put("message", "success");
                // Only the ID number goes back, under mInfo.
                json.put("mInfo", info.id_num);
                Log.d("TAG", "ReadSAM: 读取结果返回信息是否包含指纹信息" + info.id_num);
                handleCallback(200, "success", json, callback);
                SoundPoolUtil.loadAndPlay(R.raw.voice_didi, 0.8f, 0);
            }else{
                handleCallback(100, "fail", "读取失败：" + info.toString(), callback);
            }

        }catch (Exception e) {
            handleCallback(500, "error", "发生异常："+e.getMessage(), callback);
        }
    }


    /**
     * 获取SAM卡号
     * @param uniJSCallback
     */

    @UniJSMethod
    public void getSamId(UniJSCallback uniJSCallback) {
        String[] samId = new String[1];
        // A one-element array serves as an out parameter that ReadSAM fills at index 0.
        int result = ICard.ReadSAM(samId);
        Log.d("TAG", "ReadSAM: " + result+"---"+samId[0]);
        if (result == 0) {
            handleCallback(200, "success", "SamID："+samId[0], uniJSCallback);
        } else {
            // Failure reports a fixed message without the SDK's result code.
            handleCallback(100, "fail", "SamID：" +"获取SamID异常，请重新打开app,或检查设备硬件", uniJSCallback);
        }
    }


    /**
     * 身份证模块上电测试
     * @param uniJSCallback
     */
    @UniJSMethod
    public void powerUp(UniJSCallback uniJSCallback) {
        int result =powerUps();
        if (result == 0) {
            Log.d("TAG", "onResume: 上电成功");
            handleCallback(200, "success", "powerUp: 上电成功", uniJSCallback);
        } else {
            handleCallback(100, "fail", "powerUp: 上电失败"+result, uniJSCallback);
        }
    }

    private int powerUps( ) {
        // The printer port and the printer are closed before the card module is opened, and the
        // open result is returned unchanged so powerUp can test it against 0.
        PrinterManager.getInstance().closePort();
        PrinterManager.getInstance().close();
        return ICard.Open();
    }


    /**
     * 身份证模块下电
     * @param uniJSCallback
     */
    @UniJSMethod
    public void powerDown(UniJSCallback uniJSCallback) {
        // A nonzero close result is appended to the failure message.
        int result = ICard.Close();
        if (result == 0) {
            Log.d("TAG", "onResume: 下电成功");
            handleCallback(200, "success", "powerDown: 下电成功", uniJSCallback);
        } else {
            handleCallback(100, "fail", "powerDown: 下电失败"+result, uniJSCallback);
        }
    }

    /**
     * @description 处理返回数据
     * @param data
     * @param uniJSCallback
     */

    public void handleCallback(int code,String message, Object data, UniJSCallback uniJSCallback) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        json.put("data", data);
        // invokeAndKeepAlive leaves the JavaScript callback usable for later calls.
        uniJSCallback.invokeAndKeepAlive(json);

    }

    /**
     * 终止 退出
     */
    @Override
    public void destroy() {
        // The close result is ignored here; onActivityDestroy also calls Close, so it may run
        // twice.
        ICard.Close();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        ICard.Close();
    }

}
