package com.it.squads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.it.squads.dialog.DialogOK;
import com.it.squads.dialog.DialogProgress;
import com.it.squads.dialog.DialogValidation;
import com.it.squads.util.AppSession;
import com.it.squads.util.Utilities;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kotlin.Pair;

/**
 * Base of every screen. The fields are public because helper classes of a screen read and set
 * them; each screen fills bundle, appSession, utilities and mgr itself. Image requests: 111 gallery,
 * 112 camera (into picturePath), 113 crop (into cropPicturePath).
 */
public class BaseFragment extends Fragment {

    /**
     * Each screen assigns these itself; nothing in this class fills them.
     */
    public Bundle bundle;
    public Fragment fragment;
    public AppSession appSession;
    public Utilities utilities;
    public InputMethodManager mgr;
    public DialogProgress dialogProgress;
    public Dialog dialogOK;
    public String picturePath;
    public String cropPicturePath;

    public AppSession getAppSession() {
        return appSession;
    }

    public Utilities getUtilities() {
        return utilities;
    }

    public void setDialogProgress(DialogProgress dialogProgress) {
        this.dialogProgress = dialogProgress;
    }

    /** Width and height of the screen in pixels. */
    @NonNull
    public Pair<Integer, Integer> getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    /** One progress dialog per screen, so the call that dismisses it reaches the one shown. */
    @NonNull
    public DialogProgress dialogProgress(Activity activity) {
        // Once created, later calls return the same dialog and ignore the activity they pass.
        if (dialogProgress == null) {
            dialogProgress = new DialogProgress(activity);
        }
        return dialogProgress;
    }

    public void dialogOK(Context context, String title, String message) {
        // Only one OK dialog is tracked at a time; a visible one is dismissed before it is replaced.
        if (dialogOK != null && dialogOK.isShowing()) {
            dialogOK.dismiss();
        }
        dialogOK = new DialogOK(context, title, message);
        dialogOK.show();
    }

    /**
     * Each call shows a new dialog that is not tracked, so nothing here dismisses it.
     */
    public void dialogValidation(Activity activity, String title, String subTitle, ArrayList<String> messages) {
        new DialogValidation(activity, title, subTitle, messages).show();
    }

    /** Adds on top of the current screen, which stays in the container; back removes it. */
    public void addFragmentWithoutRemove(int containerViewId, Fragment fragment, String fragmentTag) {
        try {
            // commitAllowingStateLoss lets the add run after the activity has saved its state; if
            // the activity is then restored, the add is lost.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(containerViewId, fragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commitAllowingStateLoss();
        } catch (Exception | Error e) {
            // Exception and Error are both caught, so a detached fragment, where requireActivity
            // throws, or a failed transaction only prints a stack trace.
            e.printStackTrace();
        }
    }

    /**
     * Replaces what is in the container and adds no back stack entry, so back does not return to
     * the replaced screen.
     */
    public void replaceFragmentWithoutBack(int containerViewId, Fragment fragment, String fragmentTag) {
        try {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(containerViewId, fragment, fragmentTag)
                    .commitAllowingStateLoss();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /** Pops the oldest back stack entry named tagName and everything added after it. */
    public void clearBackStack(String tagName) {
        try {
            FragmentManager manager = requireActivity().getSupportFragmentManager();
            // Index 0 is the bottom of the stack, so the first match is the oldest entry. A tag
            // with no entry leaves the stack as it is.
            for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
                if (tagName.equals(entry.getName())) {
                    // popBackStack is asynchronous, so the stack has not changed yet when this
                    // method returns.
                    manager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when every permission is granted. Otherwise asks for the missing ones at once,
     * under the request code paired with the first missing permission, and returns false.
     */
    public boolean checkPermission(String[] permissions, Integer[] requestCodes) {
        ArrayList<String> missing = new ArrayList<>();
        // requestCodes needs an entry at every index whose permission is missing. Example:
        // permissions A, B, C with codes 1, 2, 3 and B and C missing ask for both under code 2.
        int requestCode = 0;
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(requireActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                if (missing.isEmpty()) {
                    requestCode = requestCodes[i];
                }
                missing.add(permissions[i]);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // This is the fragment's own requestPermissions, so the answer comes to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /** After a permanent denial only the app's settings page can grant the permission. */
    public void askForRational() {
        final Activity activity = requireActivity();
        new AlertDialog.Builder(activity)
                .setTitle("Permission Required")
                .setMessage("This permission was denied. Please allow it in the app settings to continue.")
                .setPositiveButton("Settings", (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The newest location any enabled provider knows, else the given coordinates. */
    @NonNull
    public Location getLastLocation(double latitude, double longitude) {
        // The fallback carries the given coordinates under the passive provider and is returned
        // whenever no provider has a fix.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        try {
            LocationManager manager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            // Only enabled providers are asked. Without location permission getLastKnownLocation
            // throws SecurityException, and the catch keeps the fallback.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // Newest fix time wins, not best accuracy: a coarse fix one second newer replaces
                // a GPS fix.
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
            if (newest != null) {
                location = newest;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /** Crops uri into a new file; the result comes back under request 113 with cropPicturePath set. */
    public void performCrop(Activity activity, Uri uri, String mode) {
        try {
            // The output file is made before the crop starts, and its path is also saved in
            // AppSession.
            File file = Utilities.Companion.getInstance(activity).getNewFile("/Squads/Crop", "CROP_" + timeStamp() + ".jpg");
            cropPicturePath = file.getPath();
            AppSession.Companion.getInstance(activity).setCropImagePath(cropPicturePath);
            // The fragment's startActivityForResult delivers the result to this fragment's
            // onActivityResult.
            startActivityForResult(CropImage.activity(uri).setOutputUri(Uri.fromFile(file)).getIntent(activity), 113);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Lets the user take a photo (request 112) or pick one from the gallery (request 111). */
    public void dialogImageChooser(Activity activity, String title) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(new CharSequence[]{"Take Photo", "Choose from Gallery"}, (dialog, which) -> {
                    // Index 0 is the first item, "Take Photo"; every other index opens the
                    // gallery, so the two must stay in this order.
                    if (which == 0) {
                        openCamera();
                    } else {
                        openGallery();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The photo is written to picturePath, also kept in AppSession.filePath in case this screen is recreated. */
    public void openCamera() {
        try {
            Activity activity = requireActivity();
            File file = Utilities.Companion.getInstance(activity).getNewFile("/Squads/Camera", "IMG_" + timeStamp() + ".jpg");
            picturePath = file.getPath();
            AppSession.Companion.getInstance(activity).setFilePath(picturePath);
            // The authority is the package name plus ".provider", the same one ChatActivity uses;
            // it has to match the app's declared FileProvider.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 112);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openGallery() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 111);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String timeStamp() {
        // Locale.US keeps the month abbreviation in English letters whatever the device language.
        // Two files started in the same second get the same timestamp.
        return new SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(new Date());
    }
}
