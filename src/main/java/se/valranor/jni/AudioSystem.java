/*
 * Loads sound assets by file suffix and hands out integer ids that the play, stop, pause and
 * property calls use to find them again. Files ending in "mp3" become MusicResource objects, and
 * files ending in "wav" are built by an AudioTrackResource factory. mResVec holds every loaded
 * resource, and mIndexMap records the latest slot for each path, so a repeated load clones that
 * entry instead of reading the asset again. releaseResources empties both and clears the factory.
 */
package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AudioSystem {
    /**
     * Builds the "wav" resources and is cleared in releaseResources, alongside the vector and the
     * map.
     */
    private AudioTrackResource.Factory audioTrackFactory;
    
    private AssetManager assMan;
    /**
     * Maps a path to its most recent slot in mResVec; each new load of a path overwrites it.
     */
    private Map<String,Integer> mIndexMap;
    /**
     * Positions in this vector are the ids returned by load, so entries are only appended, never
     * removed singly.
     */
    private Vector<SoundResource> mResVec;

    public AudioSystem(Context c) {
        assMan = c.getAssets();
        mResVec = new Vector<SoundResource>();
        mIndexMap = new HashMap<String,Integer>();
        SoundPoolResource.setup(c);
        audioTrackFactory = new AudioTrackResource.Factory(assMan);
    }

    /**
     * Only AudioTrackResource entries print anything; music and null entries are skipped.
     */
    public void printStats() {
        for (SoundResource sr : mResVec) {
            if (sr instanceof AudioTrackResource) {
                AudioTrackResource atr = (AudioTrackResource)sr;
                atr.printStats();
            }
        }
    }

    /**
     * Trace: a first load of "a.wav" appends at slot 0. A second load clones slot 0, appends the
     * clone at slot 1 and points "a.wav" at 1. A failed "wav" build appends null.
     */
    public SoundResource loadObject(String aPath) {
        try {
            Integer index = mIndexMap.get(aPath);
            SoundResource loaded = null;

            if (index != null) {
                SoundResource inMap = mResVec.elementAt(index);
                // If the clone comes back null, the code below loads the file again from the
                // assets.
                loaded = inMap.cloneSound();
            }

            if (loaded == null) {
                int dot = aPath.lastIndexOf(".");
                // With no dot, lastIndexOf gives -1, so the whole path is compared with the
                // suffixes.
                String suf = aPath.substring(dot + 1);

                if (suf.equals("mp3")) {
                    Log.i("nena/audio", "AudioResource::load " + aPath
                            + " as MusicResource");
                    loaded = new MusicResource(assMan, aPath);
                } else if (suf.equals("wav")) {
                    Log.i("nena/audio", "AudioResource::load" + aPath
                            + " as AudioTrackResource");
                    try {
                        loaded = audioTrackFactory.create(aPath);
                    } catch (Exception e) {
                        Log.e("nena/audio", "Failed to create buffer for "+ aPath + ": " + e);
                        e.printStackTrace();
                    }
                } else
                    return null;
            }

            index = mResVec.size();
            mResVec.add(loaded);
            mIndexMap.put(aPath, index);

            return loaded;
        } catch (Exception e) {
            Log.e("nena/audio", "Unable to load " + aPath + " (" + e.toString()
                    + ")");
        }

        return null;
    }

    /**
     * Ids restart from 0 after this, and ids handed out earlier no longer index anything.
     */
    public void releaseResources() {
        Log.i("nena/audio", "AudioResource::releaseResources()");
        audioTrackFactory.clear();
        mResVec.removeAllElements();
        mIndexMap.clear();
    }

    /**
     * Ids are positions in mResVec. A load that appends nothing (another suffix, or a throw)
     * gets a null entry, so its id does nothing and later ids stay in step.
     */
    public int load(String aPath) {
        int id = mResVec.size();
        loadObject(aPath);
        if (mResVec.size() == id)
            mResVec.add(null);
        return id;
    }

    /**
     * Each of these calls returns 0; an id outside the vector makes elementAt throw, while a null
     * slot is skipped.
     */
    public int play(int aId) {
        Log.i("nena/audio", "AudioSystem::play " + aId);
        SoundResource ar = mResVec.elementAt(aId);
        if (ar != null)
            ar.play();

        return 0;
    }

    public int stop(int aId) {
        SoundResource ar = mResVec.elementAt(aId);
        if (ar != null)
            ar.stop();

        return 0;
    }

    public int pause(int aId) {
        SoundResource ar = mResVec.elementAt(aId);
        if (ar != null)
            ar.pause();

        return 0;
    }

    public int setPropertyi(int aId, int aProperty, int aValue) {
        SoundResource ar = mResVec.elementAt(aId);
        if (ar != null)
            ar.setPropertyi(aProperty, aValue);

        return 0;
    }

    public int setPropertyf(int aId, int aProperty, float aValue) {
        SoundResource ar = mResVec.elementAt(aId);
        if (ar != null)
            ar.setPropertyf(aProperty, aValue);

        return 0;
    }
}
