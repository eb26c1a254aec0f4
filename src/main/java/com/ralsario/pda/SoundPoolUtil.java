/*
 * Keeps one static SoundPool and a map from resource id, stored as a string key, to a Sound record
 * with its loaded id, last stream, loop count and volume. init must run first: it stores the
 * context, recreates the pool if releaseAll dropped it, and loads the one sound. loadAndPlay plays
 * a loaded id and records its stream, which setVolume, setStop and setLoop then act on. Those
 * three do nothing for an id that has not been played.
 */
package com.ralsario.pda;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralsario.hda.R;

import java.util.HashMap;
import java.util.Map;

public class SoundPoolUtil {

    /**
     * With a maximum of one stream, starting a new sound can stop the one already playing.
     */
    private static SoundPool sSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    private static Map<String, Sound> sMap = new HashMap<String, Sound>();
    static Context context;

    static class Sound {
        /**
         * -1 marks a stream never started; the setters skip any sound whose streamId is still -1.
         */
        public int soundId = -1;
        public int streamId = -1;
        public int loop = 0;
        public float volume = 1.0f;
    }

    /**
     * 初始化声音
     */
    public static void init(Context c) {
        context = c;
        if (sSoundPool == null) {
            sSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        addSound(R.raw.voice_didi);
    }

    /**
     * 将音频ID加入SoundPool,使用map保存对应关系. 同时记录每个音乐的状态,用于更新播放状态.
     * @param id 音频资源ID
     */
    private static void addSound(int id) {
        Sound sound = new Sound();
        String k = String.valueOf(id);
        // SoundPool loads asynchronously, so playing right after init may find the sample not
        // ready yet.
        sound.soundId = sSoundPool.load(context, id, 0);
        sMap.put(k, sound);
    }

    /**
     * 播放指定的音频资源.
     * @param id 音频资源ID.
     * @param volume 音量 0-1
     * @param loop 循环次数(0表示播放一次,-1表示循环播放).
     */
    public static void loadAndPlay(int id, float volume, int loop) {
        String k = String.valueOf(id);
        // Ids that init did not load are ignored without any error.
        if (!sMap.containsKey(k)) {
            return;
        }

        Sound mc = sMap.get(k);
        mc.streamId = sSoundPool.play(mc.soundId, volume, volume, 0, loop, 1.0f);
        mc.volume = volume;
        mc.loop = loop;

    }

    /**
     * 设置指定音乐的播放音量,音乐已经播放才生效.
     * @param id 音频资源ID.
     * @param volume 音量 0-1
     */
    public static void setVolume(int id, float volume) {
        String k = String.valueOf(id);
        Sound sound = sMap.get(k);
        if (sound != null && sound.streamId != -1) {
            sSoundPool.setVolume(sound.streamId, volume, volume);
            sound.volume = volume;
        }
    }

    /**
     * 停止指定的音频播放
     * @param id 音频资源ID.
     */
    public static void setStop(int id) {
        String k = String.valueOf(id);
        Sound sound = sMap.get(k);
        if (sound != null && sound.streamId != -1) {
            sSoundPool.stop(sound.streamId);
        }
    }

    /**
     * 设置指定音乐的循环次数.
     * @param id 音频资源ID.
     * @param loop 循环次数(0表示播放一次,-1表示循环播放).
     */
    public static void setLoop(int id, int loop) {
        String k = String.valueOf(id);
        Sound sound = sMap.get(k);
        if (sound != null && sound.streamId != -1) {
            sSoundPool.pause(sound.streamId);
            sSoundPool.setLoop(sound.streamId, loop);
            sSoundPool.resume(sound.streamId);
        }
    }

    /**
     * 释放所有声音,并清除map数据.
     */
    public static void releaseAll() {
        // The map is cleared even when the pool is already null; after this, init must run again
        // before anything can play.
        sMap.clear();
        if(sSoundPool==null) {
            return ;
        }
        sSoundPool.release();
        sSoundPool = null;
    }
}
