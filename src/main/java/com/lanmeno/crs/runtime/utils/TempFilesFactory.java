package com.lanmeno.crs.runtime.utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Temp files that a nested jar is copied into.
 */
public final class TempFilesFactory {

    private TempFilesFactory() {
    }

    /**
     * A new empty .jar file in java.io.tmpdir; onDelete is called once, when it is deleted.
     */
    public static TempFile createTempJarFile(Consumer<TempFile> onDelete) throws IOException {
        return new TempFile(File.createTempFile("crs-", ".jar").getPath(), onDelete);
    }

    public static class TempFile extends File {
        private final transient Consumer<TempFile> onDelete;
        private final transient AtomicBoolean deleted = new AtomicBoolean();

        TempFile(String path, Consumer<TempFile> onDelete) {
            super(path);
            this.onDelete = onDelete;
        }

        @Override
        public boolean delete() {
            final boolean result = super.delete();
            if (deleted.compareAndSet(false, true)) {
                onDelete.accept(this);
            }
            return result;
        }
    }
}
