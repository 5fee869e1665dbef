/*
 * Applies an A/B zip through UpdateEngine. The constructor binds the engine callback once.
 * applyPayload checks that the zip has a stored payload.bin and payload_properties.txt, remembers
 * the listener and sends the payload's offset and size with the header lines. The callback turns
 * engine progress into percent and the end into state, which the service reads through
 * getUpdaterState.
 */
package com.android.update.utils;

import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;

/**
 * Applies an A/B package through update_engine: the payload.bin stored uncompressed in the zip,
 * given by its offset and size, with the header lines of payload_properties.txt. Keeps the state
 * that getUpdaterState() returns.
 */
public class UpdateManager {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_APPLIED = 4;

    /**
     * Told the progress in percent, then once the engine's error code (SUCCESS when applied).
     */
    public interface Listener {
        void onProgress(int percent);

        void onEnd(int errorCode);
    }

    private final UpdateEngine engine;
    /**
     * Written from the engine callback and from callers, and read from binder threads.
     */
    private volatile int state = STATE_IDLE;
    /**
     * Replaced on each applyPayload; engine callbacks go to the latest listener.
     */
    private Listener listener;

    public UpdateManager(UpdateEngine engine) {
        this.engine = engine;
        engine.bind(new UpdateEngineCallback() {
            @Override
            public void onStatusUpdate(int status, float percent) {
                // Only DOWNLOADING progress is passed on; the engine's 0 to 1 fraction becomes
                // percent, so 0.456 gives 46.
                if (status == UpdateEngine.UpdateStatusConstants.DOWNLOADING) {
                    listener.onProgress(Math.round(percent * 100));
                }
            }

            @Override
            public void onPayloadApplicationComplete(int errorCode) {
                // Any error code other than SUCCESS leaves STATE_ERROR.
                state = errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS ? STATE_APPLIED : STATE_ERROR;
                listener.onEnd(errorCode);
            }
        });
    }

    public void applyPayload(File zip, Listener listener) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipArchiveEntry payload = zipFile.getEntry("payload.bin");
            ZipArchiveEntry properties = zipFile.getEntry("payload_properties.txt");
            // The engine reads the payload bytes directly from the file at the data offset, which
            // is only possible for an uncompressed entry.
            if (payload == null || properties == null || payload.getMethod() != ZipEntry.STORED) {
                throw new IOException("No stored payload in " + zip);
            }
            // trim drops the final newline, so no empty header is sent.
            String[] headers = IOUtils.toString(zipFile.getInputStream(properties), StandardCharsets.UTF_8)
                    .trim().split("\n");
            // Set before the engine starts, so the first callback finds the listener and the
            // running state.
            this.listener = listener;
            state = STATE_RUNNING;
            engine.applyPayload("file://" + zip.getAbsolutePath(), payload.getDataOffset(), payload.getSize(), headers);
        }
    }

    public void cancel() {
        engine.cancel();
    }

    public void reset() {
        engine.resetStatus();
        // After a reset the state is idle even if an install had been applied.
        state = STATE_IDLE;
    }

    public int getUpdaterState() {
        return state;
    }
}
