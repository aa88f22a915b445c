/*
 * Lazily created singleton over a private SharedPreferences file holding a guest's gender and
 * birthday. One editor is shared by all writes, and each setter commits synchronously.
 */
package com.lorrato.mgbottle.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrato.mgbottle.MyApplication;

public class TouristInfoKeeper {
    private final static String fileName = "TouristInfoKeeper";

    /**
     * Created on the first getInstance call, from the application context.
     */
    private static TouristInfoKeeper instance;
    private SharedPreferences settings;
    /**
     * The same editor is reused and also returned by getEditor, so changes made through it
     * elsewhere are saved by the next commit in this class.
     */
    private SharedPreferences.Editor editor;

    public final static String KEY_GENDER = "gender";
    public final static String KEY_BIRTHDAY = "birthday";

    private TouristInfoKeeper(Context context) {
        this.settings = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        this.editor = this.settings.edit();
    }

    public static TouristInfoKeeper getInstance() {
        if (instance == null) {
            instance = new TouristInfoKeeper(MyApplication.getContext());
        }
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return settings;
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    public void clearAllData() {
        // Removes every key in this preferences file, gender and birthday included.
        editor.clear();
        editor.commit();
    }

    public int getGender() {
        // Returns 0 when no gender has been stored.
        return this.settings.getInt(KEY_GENDER, 0);
    }

    public void setGender(int value) {
        this.editor.putInt(KEY_GENDER, value);
        this.editor.commit();
    }

    public long getBirthday() {
        // Returns -1 when no birthday is stored, which keeps "unset" distinct from the epoch value
        // 0.
        return this.settings.getLong(KEY_BIRTHDAY, -1);
    }

    public void setBirthday(long value) {
        this.editor.putLong(KEY_BIRTHDAY, value);
        this.editor.commit();
    }
}
