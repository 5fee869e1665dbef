// The start command (see README): plays the host for one launch of UpdateActivity. It serves the
// release folder given as -Drelease with the update-server stand-in, sets the device's build from
// -Dbuild when given, binds the device-control stand-in and the app's own service, launches
// UpdateActivity, prints what the screen shows and saves a PNG of it to target/screen.png.
package stubs;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.devicecontrol.services.OTAOperationsService;
import com.android.update.R;
import com.android.update.newui.UpdateActivity;
import com.android.update.services.OTAUpdateService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("build") != null) {
            Host.device(System.getProperty("build"), false);
        }
        try (UpdateServer ignored = new UpdateServer(new File(System.getProperty("release")),
                app.getString(R.string.update_server_url))) {
            Host.bindDeviceControl(app, new OTAOperationsService(OTAOperationsService.Answer.CONFIGS,
                    true, 24, false, false, false, true));
            Host.bindUpdateService(app, new Intent(app, OTAUpdateService2.class));
            UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            // the check is over once the screen shows no progress indicator
            Host.waitFor(() -> activity.findViewById(R.id.progress) != null
                    && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);

            View screen = activity.getWindow().getDecorView();
            print(screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  [" + list.getItemAtPosition(i) + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
