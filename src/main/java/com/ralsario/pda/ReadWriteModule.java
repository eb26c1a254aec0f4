/*
 * Exposes UHF tag operations to uni-app JavaScript. initReadWrite stores the target EPC,
 * passwords, memory bank, lock settings, address and length in fields and selects that tag on the
 * shared reader. kill6C, readFrom6C, lock_6c and write then act on those stored values. Settings
 * persist between calls, so a key left out of a later initReadWrite keeps its earlier value. Every
 * outcome goes back through handleCallback with code 200 for success or 100 for failure.
 */
package com.ralsario.pda;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alreno.uhfreaderlib.reader.Tools;
import com.alreno.uhfreaderlib.reader.UhfReader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ReadWriteModule extends UniModule {
    /**
     * Obtained only when an initReadWrite call includes an EPC key; otherwise it keeps what an
     * earlier call set, or stays null.
     */
    private UhfReader reader;
    /**
     * Both passwords are bytes converted from hex strings, and each operation accepts a password
     * only when it converts to exactly 4 bytes.
     */
    private byte[] killPwd;
    private byte[] accessPwd;
    private int membank;
    private int lockMemSpace;
    private int lockType;
    private final String[] strMemBank = { "RESERVE", "EPC", "TID", "USER" };
    private final String[] strLockMemSpace = { "Kill Pwd", "Access Pwd",
            "EPC", "TID", "USER" };
    String epc = "";
    /**
     * Start address and length passed to readFrom6C, defaulting to 0 and 1; write passes addr too
     * but computes its own length from the data.
     */
    private int addr = 0;
    private int length = 1;

    // 初始化数据
    @UniJSMethod
    public void initReadWrite(JSONObject data, UniJSCallback callback) {
        // 获取EPC
        if (data.containsKey("EPC")){
            epc = data.getString("EPC");
            // uhf 实例
            reader = UhfReader.getInstance();
        }
        // 获取KillPwd
        if (data.containsKey("killPwd")){
            String pwd = data.getString("killPwd");
            killPwd = Tools.HexString2Bytes(pwd);
        }
        // 获取Accesspwd
        if (data.containsKey("accessPwd")){
            String pwd = data.getString("accessPwd");
            accessPwd = Tools.HexString2Bytes(pwd);
        }
        // 数据区
        if (data.containsKey("membank")){
            membank = data.getIntValue("membank");
        }
        // 锁数据区
        if (data.containsKey("lockMemSpace")){
            lockMemSpace = data.getIntValue("lockMemSpace");
        }
        // 锁类型
        if (data.containsKey("lockType")){
            lockType = data.getIntValue("lockType");
        }
        // 地址
        if (data.containsKey("addr")){
            // Parsed from a string, so a missing or non-numeric value throws NumberFormatException
            // before any callback is sent.
            addr = Integer.valueOf(data.getString("addr"));
        }
        // 长度
        if (data.containsKey("length")){
            length = Integer.valueOf(data.getString("length"));
        }
        // reader is non-null if this call or an earlier one supplied an EPC; the stored epc is
        // then selected so the later operations target that tag.
        if( reader !=null ){
            // 选择标签
            reader.selectEpc(Tools.HexString2Bytes(epc));
            handleCallback(200, "success", "serialPort init success", callback);
        }else {
            handleCallback(100, "fail", "serialPort init failed", callback);
            Toast.makeText(mUniSDKInstance.getContext(), "serialPort init failed", Toast.LENGTH_SHORT).show();
        }
    }

    // 6C卡 杀
    @UniJSMethod
    public void kill6C(UniJSCallback callback){
        // 判断killPwd的长度
        if( killPwd == null || killPwd.length != 4 ){
            handleCallback(100,"fail","kill password is 4 byte",callback);
            return;
        }
        // 判断密码为0 销毁失败
        boolean isZero = true;
        for( byte data : killPwd ){
            if( data != 0 ){
                isZero=false;
                break;
            }
        }
        // 如果killPwd为0 销毁失败
        if( isZero == true ){
            handleCallback(100,"fail","kill failed when password is 0",callback);
            return;
        }
        boolean result = reader.kill6C(killPwd);
        if( result == true ){
            handleCallback(200,"success","kill success",callback);
        }else {
            handleCallback(100,"fail","kill fail",callback);
        }
    }

    // 6C 读
    @UniJSMethod
    public void readFrom6C(UniJSCallback callback){
        // 检查密码的长度
        if( accessPwd == null || accessPwd.length != 4)
        {
            handleCallback(100,"fail","password is 4 byte",callback);
            return;
        }
        // 读数据
        byte[] data = reader.readFrom6C(membank, addr, length, accessPwd);
        if( data == null ) {
            handleCallback(100,"fail","Read data fail,return null",callback);
            return;
        }

        // Only a reply longer than one byte counts as data; a one-byte reply is reported as an
        // error code in hex.
        if( data !=null && data.length > 1) {
            handleCallback(200,"success","Read Data:" + Tools.Bytes2HexString(data, data.length),callback);
        }else {
            handleCallback(100,"fail","Read data fail, error code:" + Tools.Bytes2HexString(data, data.length), callback);
        }

    }

//    6C  锁
    @UniJSMethod
    public void lock_6c(UniJSCallback callback){
        // 检查密码的长度
        if( accessPwd == null || accessPwd.length !=4 ){
            handleCallback(100,"fail","password is 4 byte",callback);
            return;
        }
        // lockMemSpace and lockType are whatever initReadWrite last stored, passed straight to the
        // reader.
        boolean result = reader.lock6C(accessPwd, lockMemSpace, lockType);
        if( result ==true ) {
            handleCallback(200,"success","Lock success", callback);
        }else{
            handleCallback(100,"fail","Lock fail", callback);
        }
        return;
    }

//    将data数据写入标签
    @UniJSMethod
    public void write(String data, UniJSCallback callback){
        // 检查密码的长度
        if( accessPwd == null || accessPwd.length != 4 ){
            handleCallback(100,"fail","password is 4 byte",callback);
            return;
        }
        // data is a hex string that must hold whole 2-byte words, so its length must be a multiple
        // of 4 characters. For example, 'ABCD1234' has 8 characters and gives 4 bytes, so
        // writeTo6C receives a length of 2.
        if( data.length()%4 != 0 ) {
            handleCallback(100,"fail","The length of the written data is in words:1word=2bytes",callback);
            return;
        }
        byte[] byte_data = Tools.HexString2Bytes(data);
        // The length in words comes from the data itself.
        boolean result = reader.writeTo6C(accessPwd, membank, addr, byte_data.length / 2, byte_data);
        if( result == true ){
            handleCallback(200,"success","write data success!",callback);
        }else {
            handleCallback(100,"fail","write data filed!",callback);
        }
    }


    /**
     * Wraps code, message and data in one JSON object; invokeAndKeepAlive lets the same JS
     * callback receive later results too.
     */
    public void handleCallback(int code , String message , Object data , UniJSCallback callback){
        JSONObject res = new JSONObject();
        res.put("code",code);
        res.put("message",message);
        res.put("data",data);
        callback.invokeAndKeepAlive(res);
    }
}
