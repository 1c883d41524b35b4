// Stand-in for Android Image Cropper's crop activity, written for this app: shows the image in a CropImageView and writes the cropped file.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bitmap bitmap = null;
        // Decodes the whole image at full size on the main thread and ignores its EXIF
        // orientation. The library loads in the background, samples the image down and rotates it
        // by EXIF.
        try (InputStream stream = getContentResolver().openInputStream(intent.getData())) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        if (bitmap == null) {
            finishWithError(new IOException("Cannot decode image " + intent.getData()));
            return;
        }
        cropImageView = new CropImageView(this);
        cropImageView.setCropShape((CropImageView.CropShape) intent.getSerializableExtra(CropImage.EXTRA_CROP_SHAPE));
        cropImageView.setGuidelines((CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES));
        cropImageView.setFixedAspectRatio(intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));
        int[] aspectRatio = intent.getIntArrayExtra(CropImage.EXTRA_ASPECT_RATIO);
        if (aspectRatio != null) {
            cropImageView.setAspectRatio(aspectRatio[0], aspectRatio[1]);
        }
        int[] minSize = intent.getIntArrayExtra(CropImage.EXTRA_MIN_SIZE);
        int[] maxSize = intent.getIntArrayExtra(CropImage.EXTRA_MAX_SIZE);
        cropImageView.setCropResultSizeLimits(minSize, maxSize);
        cropImageView.setImageBitmap(bitmap);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Writes the cropped image into the cache folder (PNG for an oval, to keep its transparent corners) and returns its Uri. */
    void crop() {
        boolean oval = cropImageView.getCropShape() == CropImageView.CropShape.OVAL;
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT_URI);
        // An output Uri is used only through its path, so a content Uri does not work here. The
        // library writes through the content resolver.
        File file = output != null ? new File(output.getPath()) : new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + (oval ? ".png" : ".jpg"));
        try (OutputStream stream = new FileOutputStream(file)) {
            // The library uses the builder's output format, JPEG unless set otherwise, whatever
            // the crop shape.
            cropImageView.getCroppedImage().compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, error));
        finish();
    }
}
