/*
 * Holds one static SoundPool with a single beep. Each initSoundPool call replaces the pool and
 * reloads the sound; play needs initSoundPool to have run and plays the beep once at full volume.
 */
package com.ralsario.pda;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralsario.hda.R;

public class Util {

    public static SoundPool sp;//声明一个SoundPool
    private static int musicID;
    public static  Context context;

    public static void initSoundPool(Context ctx){//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
        context=ctx;
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        musicID = sp.load(ctx, R.raw.soud0, 1);
    }

    public static void play(){
        sp.play(musicID,1,1,0, 0, 1);//第一个参数为所加载的声音ID，第二个参数为左声道音量，第三个参数为右声道音量，第四个参数为流的优先级，第五个为是否循环播放0为不循环，-1为循环,第六个播放的速度
    }
}
