/*
 * Web sign-in by QR code: onCreate asks the camera app for a photo, onActivityResult decodes the
 * code from the returned bitmap, and sendCode posts it with the stored credentials. Every path
 * ends in a toast and finish().
 */
package com.zalrebex.runo.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalrebex.runo.R;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Web / desktop sign-in: takes a photo of the QR code shown by the web client with the camera
 * app, reads the code (ZXing) and sends it with the account's credentials to the backend (qr).
 */
public class CaptureCameraActivity extends AppCompatActivity {

    private static final int REQUEST_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity does not start the camera again; the pending result still reaches
        // onActivityResult.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data yields a bitmap, taken from the "data" extra;
        // a cancel or a missing intent ends as "not found".
        Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        String code = photo == null ? null : readQrCode(photo);
        if (code == null) {
            Toast.makeText(this, R.string.qr_code_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        sendCode(code);
    }

    private static String readQrCode(Bitmap photo) {
        // The ARGB pixels are copied row by row (stride = width) into a width × height array; a
        // 100×100 photo gives 10000 ints.
        int[] pixels = new int[photo.getWidth() * photo.getHeight()];
        photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
        LuminanceSource source = new RGBLuminanceSource(photo.getWidth(), photo.getHeight(), pixels);
        try {
            // HybridBinarizer turns luminance into black and white before QRCodeReader decodes it.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void sendCode(final String code) {
        // The credentials are read on the main thread before the task starts; the background step
        // only uses these copies.
        final String user = CoreEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        final String password = CoreEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    ServiceResult<String> result = HttpServiceClient.getInstance().loginWithQrCode(code, user, password, false);
                    // Sign-in counts as done only when a result came back and reports ok; a null
                    // result or any exception gives false.
                    return result != null && result.isOk();
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // onPostExecute runs on the main thread, so the toast and finish() are safe to
                // call here.
                Toast.makeText(CaptureCameraActivity.this, ok ? R.string.qr_login_done : R.string.qr_login_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }.execute();
    }
}
