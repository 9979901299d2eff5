/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.utils;

import android.content.Context;

import com.fenrorex.universal.entity.iso.LanguageISO;
import com.fenrorex.universal.gson.GsonFactory;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** Looks a language up in the language table, languages.json beside this class. */
public class ConfigUtils {

    private static class Entry {
        int provider;
        int langId;
        String recognize;
        String synthesis;
        String voice;
        int gender;
    }

    private static final Entry[] TABLE = load();

    public static LanguageISO getRecognizeISO(Context context, int provider, int langId) {
        Entry entry = find(provider, langId);
        return entry == null ? null : new LanguageISO(langId, entry.recognize, entry.voice, entry.gender);
    }

    public static LanguageISO getSynthesisISO(Context context, int provider, int langId) {
        Entry entry = find(provider, langId);
        return entry == null ? null : new LanguageISO(langId, entry.synthesis, entry.voice, entry.gender);
    }

    private static Entry find(int provider, int langId) {
        for (Entry entry : TABLE) {
            if (entry.provider == provider && entry.langId == langId) {
                return entry;
            }
        }
        return null;
    }

    private static Entry[] load() {
        try (Reader reader = new InputStreamReader(
                ConfigUtils.class.getResourceAsStream("languages.json"), StandardCharsets.UTF_8)) {
            return GsonFactory.getGson().fromJson(reader, Entry[].class);
        } catch (Exception e) {
            throw new IllegalStateException("language table", e);
        }
    }
}
