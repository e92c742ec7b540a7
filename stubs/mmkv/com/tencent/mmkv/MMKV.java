package com.tencent.mmkv;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

/**
 * Stand-in for Tencent's MMKV key-value store, whose Android native library can't load on the JVM.
 * Only the members this library calls (and getString): each store is a properties file under
 * java.io.tmpdir/mmkv, read into memory on first use and written through on every change.
 */
public class MMKV {

    private final File file;
    private Properties memory;

    private MMKV(File file) {
        this.file = file;
    }

    public static MMKV mmkvWithID(String mmapID) {
        final File dir = new File(System.getProperty("java.io.tmpdir"), "mmkv");
        dir.mkdirs();
        return new MMKV(new File(dir, mmapID));
    }

    public synchronized String getString(String key, String defValue) {
        return load().getProperty(key, defValue);
    }

    public synchronized MMKV putString(String key, String value) {
        load().setProperty(key, value);
        return save();
    }

    public synchronized MMKV remove(String key) {
        load().remove(key);
        return save();
    }

    public synchronized void clearAll() {
        load().clear();
        save();
    }

    public synchronized void clearMemoryCache() {
        memory = null;
    }

    private Properties load() {
        if (memory == null) {
            memory = new Properties();
            if (file.exists()) {
                try (Reader reader = new FileReader(file)) {
                    memory.load(reader);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return memory;
    }

    private MMKV save() {
        try (Writer writer = new FileWriter(file)) {
            memory.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }
}
