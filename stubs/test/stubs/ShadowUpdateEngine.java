// Stand-in for the device's update_engine: a Robolectric shadow of android.os.UpdateEngine, made
// active for every run in robolectric.properties. applyPayload reads the payload range it is given
// (the file must exist, the range lie inside it and start with the "CrAU" magic) on a thread of its
// own, reporting progress and the result to the bound callback; cancel stops it.
package stubs;

import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Status and completion go through the handler given to bind, or run straight on the update_engine
 * thread when bind got none.
 */
@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {
    private static final int CHUNK = 4096;

    private UpdateEngineCallback callback;
    private Handler handler;
    private volatile boolean cancelled;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
        return true;
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback) {
        return bind(callback, null);
    }

    /**
     * The header pairs are ignored here, unlike the real update_engine, which reads the payload's
     * hashes and sizes from them.
     */
    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        cancelled = false;
        new Thread(() -> complete(apply(new File(URI.create(url).getPath()), offset, size)), "update_engine").start();
    }

    private int apply(File payload, long offset, long size) {
        if (!payload.isFile()) {
            return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
        if (offset < 0 || size < 4 || offset + size > payload.length()) {
            return UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
        }
        try (RandomAccessFile file = new RandomAccessFile(payload, "r")) {
            byte[] buffer = new byte[CHUNK];
            file.seek(offset);
            file.readFully(buffer, 0, 4);
            // Only the magic is checked here; the real update_engine also verifies the payload's
            // hashes and signature before it writes anything.
            if (!new String(buffer, 0, 4, StandardCharsets.US_ASCII).equals("CrAU")) {
                return UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR;
            }
            for (long done = 4; done < size; ) {
                if (cancelled) {
                    return UpdateEngine.ErrorCodeConstants.ERROR;
                }
                int n = (int) Math.min(CHUNK, size - done);
                file.readFully(buffer, 0, n);
                done += n;
                report(UpdateEngine.UpdateStatusConstants.DOWNLOADING, (float) done / size);
            }
        } catch (IOException e) {
            return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
        report(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
        return UpdateEngine.ErrorCodeConstants.SUCCESS;
    }

    @Implementation
    protected void cancel() {
        cancelled = true;
    }

    @Implementation
    protected void resetStatus() {
        report(UpdateEngine.UpdateStatusConstants.IDLE, 0f);
    }

    private void report(int status, float percent) {
        post(() -> callback.onStatusUpdate(status, percent));
    }

    private void complete(int errorCode) {
        if (errorCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
            report(UpdateEngine.UpdateStatusConstants.REPORTING_ERROR_EVENT, 0f);
        }
        post(() -> callback.onPayloadApplicationComplete(errorCode));
    }

    private void post(Runnable call) {
        if (handler != null) {
            handler.post(call);
        } else {
            call.run();
        }
    }
}
