/*
 * Lets a fragment take a photo with the camera or pick one from the gallery, then uploads it to an
 * album through the account service. openCamera and openGallery first request the storage
 * permission, and the camera permission too for the camera; when one is granted,
 * onRequestPermissionsResult uses afterPermissionAction to resume the pending picker. The picture
 * comes back in onActivityResult, which fixes the target album from preSelectedAlbumToUpload. The
 * image is then decoded and resized from mPhotoFile, re-saved as a JPEG with the source EXIF
 * orientation, and sent by a background task. mPhotoFile is shared state that each stage replaces,
 * and the onPhotoUpload* hooks keep inUploadingState current.
 */
package ru.zendavex.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.DateParser;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Base fragment for uploading photos from camera or gallery
 */
abstract class BaseUploadPhotoFragment extends BaseFragment {
    /**
     * Request codes for startActivityForResult; they are also stored in afterPermissionAction to
     * remember which picker to open once permissions are granted.
     */
    protected static final int CAMERA_PICTURE = 1000;
    protected static final int GALLERY_PICTURE = 1001;
    /**
     * Album the current upload goes to. It is copied from preSelectedAlbumToUpload when a picture
     * returns and set back to null when the upload ends or fails.
     */
    protected Album albumToUpload; // preSelectedAlbumToUpload
    protected Album preSelectedAlbumToUpload;
    /**
     * File the current image lives in: first the camera output or the gallery copy, then the
     * re-encoded JPEG that is actually uploaded.
     */
    protected File mPhotoFile;

    protected User user;

    /**
     * Remaining retries resizeImage may make after running out of memory. It is only ever
     * decremented, so the three retries are shared by every call for the life of the fragment.
     */
    private int count = 3;
    /**
     * getBitmapFromUri opens gallery content through this, and this class never assigns it, so it
     * must be set before a gallery result is handled.
     */
    protected FragmentActivity context;
    protected LPAsyncTask<Void, Void, Object> currentUploadingTask;
    Bitmap bitmap;
    protected String filename;
    public boolean inUploadingState;
    public void onPhotoUploadFinished(Photo uploadedPhoto) {
        inUploadingState = false;
    }

    public void onPhotoUploadStarted() {
        inUploadingState = true;
    }

    public void onPhotoUploadFailed() {
        inUploadingState = false;
    }

    /**
     * 0 until a picker is requested, then CAMERA_PICTURE or GALLERY_PICTURE.
     */
    private int afterPermissionAction = 0;
    /**
     * Passed to checkPermission when a grant callback cannot resume a picker, and decides whether
     * audio is requested as well; both pickers set it to false.
     */
    public  boolean withAudiostorage = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The album and the camera file name are saved so that a camera result arriving in a
        // recreated fragment can still find its file and target album.
        outState.putSerializable("preSelectedAlbumToUpload", preSelectedAlbumToUpload);
        outState.putString("filename", filename);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            Album savedAlbum = (Album) savedInstanceState.getSerializable("preSelectedAlbumToUpload");
            if (savedAlbum != null) {
                preSelectedAlbumToUpload = savedAlbum;
            }

            String savedFilename = savedInstanceState.getString("filename");
            if (savedFilename != null) {
                filename = savedFilename;
            }
            // Rebuilds mPhotoFile from the saved name. The folder is the one openCamera writes to:
            // a subfolder of the public Pictures directory named by the deep_link_scheme string.
            File fPath = new File(Environment
                    .getExternalStorageDirectory(),
                    Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.deep_link_scheme) + "/");
            if (!fPath.exists()) {
                fPath.mkdirs();
            }
            // Without a saved name a fresh timestamp name is used; unlike the one openCamera
            // builds, it has no .jpg suffix.
            if (filename == null) {
                filename = DateParser.dateToString(
                        new Date(), DateParser.DF_FILE);
            }
            mPhotoFile = new File(fPath, filename);
        }
    }

    protected void openGallery() {
        afterPermissionAction = GALLERY_PICTURE;
        withAudiostorage = false;
        // When storage permission is missing this requests it with code 4 and returns. The grant
        // callback then calls openGallery again, because afterPermissionAction is GALLERY_PICTURE.
        if (!checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
            return;
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(galleryIntent,
                LPApplication.getInstance().getString(R.string.str_select_photo)),
                GALLERY_PICTURE);
    }

    protected void openCamera() {
        afterPermissionAction = CAMERA_PICTURE;
        withAudiostorage = false;
        // checkPermission(false) needs storage and camera. It requests the first one that is
        // missing and returns false. Each grant comes back through onRequestPermissionsResult,
        // which calls openCamera again until both are held.
        if (!checkPermission(false)) {
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File fPath = new File(Environment
                .getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.deep_link_scheme) + "/");
        if (!fPath.exists()) {
            fPath.mkdirs();
        }

        // A new name for each shot. onSaveInstanceState keeps it, so the file can be found again
        // if the fragment is recreated while the camera is open.
        filename = DateParser.dateToString(
                new Date(), DateParser.DF_FILE) + ".jpg";
        mPhotoFile = new File(fPath, filename);

        // The camera app writes through a content URI from the FileProvider with this authority,
        // not through a file path.
        Uri fileUri = FileProvider.getUriForFile(LPApplication.getInstance(),
                  "ru.dom2.app.provider", mPhotoFile) ;
        // On API 21 and below the URI is also put in ClipData with read and write grant flags,
        // which gives the camera app access to it.
        if(Build.VERSION.SDK_INT<=21)
        {
            cameraIntent.setClipData(ClipData.newRawUri("", fileUri));
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        startActivityForResult(cameraIntent, CAMERA_PICTURE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed pickers stop here and leave albumToUpload and mPhotoFile as they
        // were.
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onActivityResult, bad resultCode " + resultCode);
            return;
        }
        // The target album is fixed at this point, so changing preSelectedAlbumToUpload during the
        // upload does not move the photo.
        albumToUpload = preSelectedAlbumToUpload;

        System.gc();
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case CAMERA_PICTURE:
                    // The camera wrote its image straight to mPhotoFile, so resizeImage can read
                    // that file directly; a gallery pick is first copied to a file.
                    uploadImage(resizeImage());
                    break;

                case GALLERY_PICTURE:
                    uploadImage(getBitmapFromUri(intent.getData()));
                    break;

                default:
                    Log.e(TAG, "onActivityResult, requestCode " + requestCode);
                    break;
            }
    }

    /**
     * Copies the picked content in 1 KB chunks into a new timestamped .jpg in the pictures folder,
     * points mPhotoFile at the copy and returns resizeImage's result. On any exception it deletes
     * the partial copy and returns null, which uploadImage reports as a failure.
     */
    protected Bitmap getBitmapFromUri(final Uri selectedFileUri) {

        File fPath = new File(Environment
                .getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.deep_link_scheme) + "/");
        if (!fPath.exists()) {
            fPath.mkdirs();
        }
        String uploadFileName = fPath.getAbsolutePath() + "/"
                + DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        try {
            InputStream input = context.getContentResolver().openInputStream(Uri.parse(selectedFileUri.toString()));
            Log.v("TEST", "uploadFileName:" + uploadFileName);
            FileOutputStream output = new FileOutputStream(uploadFileName);
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            input.close();
            output.close();

            mPhotoFile = new File(uploadFileName);
            return resizeImage();
        }
        catch (Exception e) {
            new File(uploadFileName).delete();
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A missing or zero-sized bitmap is rejected with a toast and the failure hook. Otherwise the
     * bitmap is re-encoded as a quality-100 JPEG into a new timestamped file, the source file's
     * EXIF orientation is copied onto it, the source is deleted and the new file becomes
     * mPhotoFile, and then the upload task starts.
     */
    protected void uploadImage(final Bitmap bitmap) {
        if (bitmap == null ||
           (bitmap.getHeight()<=0 || bitmap.getWidth()<=0)) {
            LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            albumToUpload = null;
            mPhotoFile = null;
            onPhotoUploadFailed();

            return;
        }
        Log.v("TEST", "bitmap.getWidth():" + bitmap.getWidth() + " bitmap.getHeight() :" + bitmap.getHeight()  );
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole JPEG is held in memory before it is written. A decoded bitmap carries no EXIF,
        // which is why the orientation is read from the source file instead.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        File fPath = new File(Environment
                .getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.deep_link_scheme) + "/");
        if (!fPath.exists()) {
            fPath.mkdirs();
        }
        String storedFileName = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        try {
            File storedPhoto = new File(fPath, storedFileName);
            storedPhoto.createNewFile();
            FileOutputStream fos = new FileOutputStream(storedPhoto);
            bos.writeTo(fos);
            bos.flush();
            fos.flush();
            bos.close();
            fos.close();
            // copy the orientation of the source photo to the stored one
            int rotateAngle = 1;
            try {
                ExifInterface exif = null;
                if (mPhotoFile != null) {
                    exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                    rotateAngle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                }
            } catch ( IOException e) {
                Log.e("TEST", e.getLocalizedMessage());
            }
            if (mPhotoFile != null) {
                // The source, whether camera output or gallery copy, is deleted once its
                // orientation has been read, so only the re-encoded file remains.
                mPhotoFile.delete();
            }
            mPhotoFile = storedPhoto;
            try {
                ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotateAngle));
                exif.saveAttributes();
            } catch ( IOException e) {
                Log.e("TEST", e.getLocalizedMessage());
            }
        }catch (IOException e) {
            e.printStackTrace();
            new File(fPath, storedFileName).delete();
            LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            albumToUpload = null;
            onPhotoUploadFailed();
            return;
        }
        currentUploadingTask = new LPAsyncTask<Void, Void, Object>(this.getActivity())
        {
            // Captured when the task is built, so the request uses this album even if
            // albumToUpload is later cleared or replaced.
            Album curAlbum = albumToUpload;
            @Override
            protected void onPreExecute() {
                // Set before super.onPreExecute so the base class sees the value when it runs.
                showDialog = false;
                super.onPreExecute();
            }
            @Override
            protected Photo doInBackground(final Void... params) {
                Log.v("TEST", "curAlbum:"+curAlbum+" mPhotoFile:"+mPhotoFile  );
                    // A missing album or file never reaches the server: the user gets the bad-data
                    // toast and null is returned, which onPostExecute turns into
                    // onPhotoUploadFailed.
                    if (curAlbum != null && mPhotoFile != null) {
                        Log.v("TEST", "mainAlbum:"+curAlbum.isMain+" curAlbum:"+curAlbum  );
                        final LPResponse result = LPApplication
                                .getInstance().getAccountService()
                                .addPhotoUserAlbum(curAlbum,
                                        mPhotoFile, "");
                        if (result.ok) {
                            // Only a successful reply that carries an id produces a Photo. A
                            // successful reply without one falls through to the toast block below
                            // and returns null.
                            if (result.jsResponse.has("id")) {
                                Photo photo = new Photo();
                                photo.id = result.jsResponse.optInt("id");
                                photo.intim = result.jsResponse.optInt("intim");
                                // When the reply has no name, the fallback is a localized label,
                                // the sign №, and the number of photos already in the album before
                                // this one is added.
                                photo.name = result.jsResponse.optString("name",
                                        LPApplication.getInstance().getResources().getString(R.string.str_other_user_profile_photo_count)+" №"+
                                        (albumToUpload!=null? albumToUpload.photos.size():""));
                                photo.state = 1;
                                photo.setUrl(result.jsResponse.optString("url"));
                                if (albumToUpload != null) {
                                    albumToUpload.photos.add(photo);
                                }

                                return photo;
                            }

                        } else {
                            albumToUpload = null;
                        }
                        if (result != null && UserHomeActivity.getInstance() != null) {
                            // Toasts are posted to UserHomeActivity's UI thread. errno 11 gets a
                            // fixed message, -1 shows nothing, and any other code shows the
                            // server's error text.
                            UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v("TEST", "result:"+result.errno + " " + result.strServerResponse);
                                    if (result.errno == 11) {
                                        LPApplication.getInstance().showToast(R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG);
                                    } else {
                                        if (result.errno != -1) {
                                            LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                        }
                                    }
                                }
                            });
                        }
                } else {
                        if (UserHomeActivity.getInstance() != null) {
                            UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UserHomeActivity.getInstance(), R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                }

                return null;
            }


            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                try {
                    // Runs on the main thread after doInBackground. The album is cleared whatever
                    // the outcome, and a non-null result is the uploaded Photo.
                    albumToUpload = null;
                    if (object != null) {
                        onPhotoUploadFinished((Photo)object);
                    }  else {
                        onPhotoUploadFailed();
                    }
                    // The local file is deleted and an addphoto tracking event is sent whether or
                    // not the upload succeeded; any exception from these steps is only printed.
                    mPhotoFile.delete();
                    mPhotoFile = null;
                    AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "addphoto", null);
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // inUploadingState becomes true before the task starts, and onPostExecute resets it
        // through the finished or failed hook.
        onPhotoUploadStarted();
        currentUploadingTask.executeInThreadPool();

    }

    /**
     * Decodes mPhotoFile into a bitmap near 1280x720. It first reads only the dimensions, then
     * picks a decoding path from them. On any failure, including a null mPhotoFile, it shows a
     * toast and returns null; after an OutOfMemoryError it calls itself again while the shared
     * count lasts.
     */
    private Bitmap resizeImage() {
        try {
            System.gc();
            final FileInputStream fis;
            if (mPhotoFile != null) {
                fis = new FileInputStream(mPhotoFile);

                // decoding bitmap
                BitmapFactory.Options o = new BitmapFactory.Options();
                // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. The
                // later decodes open the file again by path, since this stream has already been
                // read.
                o.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(fis, null, o);
                System.gc();
                Bitmap bitmap = null;

                // if the resolution is at least 1280 by width and 720 by
                // height, downsample it
                if (o.outWidth >= 1280 && o.outHeight >= 720) {

                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    int scale = 1;
                    // Doubles the sample size while one more halving would keep both sides at or
                    // above 1280x720. For example, 5000x3000 stops at scale 2 (2500x1500), because
                    // a further halving gives 1250x750, which is below 1280 wide.
                    while (o.outWidth / scale / 2 >= 1280
                            && o.outHeight / scale / 2 >= 720)
                        scale *= 2;
                    options2.inSampleSize = scale;
                    System.gc();
                    bitmap = BitmapFactory.decodeFile(
                            mPhotoFile.getAbsolutePath(), options2);
                } else { // otherwise upscale it until the width exceeds 1280
                    // Smaller images are doubled until the width exceeds 1280; for example,
                    // 640x480 becomes 2560x1920. A file that is no picture (width -1) is left to
                    // fail below.
                    while (o.outWidth > 0 && o.outWidth <= 1280) {
                        o.outWidth *= 2;
                        o.outHeight *= 2;
                    }
                    int targetW = o.outWidth;
                    int targetH = o.outHeight;
                    bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());
                    // Stretches the full-size decode to the doubled dimensions from the bounds
                    // pass, with filtering enabled.
                    bitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
                }

                return bitmap;
            }
            throw new FileNotFoundException("file not found");
        } catch (OutOfMemoryError e) {
            // Each OutOfMemoryError decrements count. Starting from 3, the first call is tried
            // four times in all; once count drops below one, later calls give up at once with a
            // toast.
            if (count-- > 0) {
                System.gc();
                return resizeImage();
            } else {
                LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo,
                        Toast.LENGTH_LONG);
                e.printStackTrace();
            }
        } catch (Exception e) {
            LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo,
                    Toast.LENGTH_LONG);
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Requires storage and camera, plus audio when checkAudio is true. checkSelfPermission
     * requests whatever is missing and the && chain stops at the first false, so each call
     * requests at most one permission, in the order storage, camera, audio.
     */
    public boolean checkPermission(boolean checkAudio) {
        if (  ( checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)
              && checkSelfPermission(Manifest.permission.CAMERA, 3))) {
           if (!checkAudio || (checkAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO, 2))) {
                return true;
            }
        }

        return false;
    }
    /**
     * Returns true if the permission is already granted. Otherwise it starts the system request
     * with the given code and returns false, leaving the answer to onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(LPApplication.getInstance(),
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{permission},
                    requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.v("TEST", "onRequestPermissionsResult " + requestCode+" "+Arrays.toString(permissions) + " "+Arrays.toString(grantResults) + " afterPermissionAction:"+afterPermissionAction);
        // Only a grant of the first permission in the request continues; after a denial the
        // pending picker is not opened.
        if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("TEST", "STORAGE:"+String.valueOf(ContextCompat.checkSelfPermission(LPApplication.getInstance(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    +" CAMERA:"+String.valueOf(ContextCompat.checkSelfPermission(LPApplication.getInstance(),
                    Manifest.permission.CAMERA))
                    +" AUDIO:"+String.valueOf(ContextCompat.checkSelfPermission(LPApplication.getInstance(),
                    Manifest.permission.RECORD_AUDIO)));
            switch (requestCode) {
                case 3: // CAMERA
                    // A camera grant resumes the camera only if storage is also held; otherwise
                    // checkPermission asks for whichever permission is still missing.
                    if (afterPermissionAction == CAMERA_PICTURE && ContextCompat.checkSelfPermission(LPApplication.getInstance(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openCamera();

                    } else {
                        checkPermission(withAudiostorage);
                    }
                    break;
                case 4: // EXTERNAL_STORAGE
                    // A storage grant resumes the gallery directly, since the gallery needs
                    // nothing else. For the camera, openCamera is called again so that it can
                    // request the camera permission next.
                    if (afterPermissionAction == GALLERY_PICTURE) {
                        openGallery();

                    } else if (afterPermissionAction == CAMERA_PICTURE && ContextCompat.checkSelfPermission(LPApplication.getInstance(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openCamera();

                    } else {
                        checkPermission(withAudiostorage);
                    }
                    break;
            }

        }
    }
}
