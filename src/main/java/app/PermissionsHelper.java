package app;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and asks for the missing ones through a headless fragment added to
 * the loader activity, which hands the outcome to a callback on the main thread.
 */
public class PermissionsHelper {

    public static final int REQUEST_CODE = 1;

    public static boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission)) return false;
        }
        return true;
    }

    /**
     * MANAGE_EXTERNAL_STORAGE is granted on its own settings screen, not by checkSelfPermission.
     */
    private static boolean isGranted(String permission) {
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission))
            return Environment.isExternalStorageManager();
        return CoreApplication.instance().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permissions not yet granted. The callback gets "changed" true when one of them
     * became granted; it is called in every outcome, a dismissed dialog included.
     */
    public static void requestPermissions(String[] permissions, PermissionFragmentReceiver.Callback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) missing.add(permission);
        }
        Bundle args = new Bundle();
        args.putStringArray("permissions", missing.toArray(new String[0]));
        args.putParcelable("receiver", new PermissionFragmentReceiver(callback));
        PermissionFragment fragment = new PermissionFragment();
        fragment.setArguments(args);
        BaseApplication.loaderActivity().getFragmentManager().beginTransaction()
                .add(fragment, "permissions").commitAllowingStateLoss();
    }

    public static class PermissionFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null)
                requestPermissions(getArguments().getStringArray("permissions"), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean changed = false;
            for (int result : grantResults) {
                changed |= result == PackageManager.PERMISSION_GRANTED;
            }
            Bundle resultData = new Bundle();
            resultData.putBoolean("changed", changed);
            ((ResultReceiver) getArguments().getParcelable("receiver")).send(requestCode, resultData);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public static class PermissionFragmentReceiver extends ResultReceiver {
        public interface Callback {
            void onReceiveResult(int requestCode, Bundle resultData);
        }

        private final Callback callback;

        public PermissionFragmentReceiver(Callback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            callback.onReceiveResult(resultCode, resultData);
        }
    }
}
