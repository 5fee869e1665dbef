// The host's part, which Android plays on a device and Robolectric leaves to its caller: the
// device's build properties (where the getprop stand-in reads them), the binding of the device
// control stand-in and of the app's own service, and the main looper run while the app's threads
// work. Used by the tests and by Start.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.devicecontrol.services.OTAOperationsService;
import com.android.update.R;
import com.android.update.services.ConnectionService;
import com.android.update.services.OTAUpdateService2;
import com.android.update.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

public final class Host {
    private Host() {
    }

    /** The device runs build, an A/B system or not. */
    public static void device(String build, boolean ab) throws IOException {
        FileUtils.writeStringToFile(new File("/system/build.prop"),
                "ro.build.display.id=" + build + "\nro.build.ab_update=" + ab + "\n", StandardCharsets.UTF_8);
    }

    public static void bindDeviceControl(Application app, OTAOperationsService deviceControl) {
        Intent intent = new Intent(ConnectionService.ACTION_OTA)
                .setComponent(new ComponentName(app.getString(R.string.device_control_package), Utils.BOX_CONTROL_SER));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), deviceControl);
    }

    /** Creates OTAUpdateService2 and gives its binder, bound with bindIntent, to every later bind. */
    public static OTAUpdateService2 bindUpdateService(Application app, Intent bindIntent) {
        OTAUpdateService2 service = Robolectric.setupService(OTAUpdateService2.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, OTAUpdateService2.class), service.onBind(bindIntent));
        return service;
    }

    /** Runs the main looper until condition holds, for 30 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
