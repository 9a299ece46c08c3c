/*
 * Gets a photo either from the camera (the default) or from the gallery (when an intent extra asks
 * for it), shows it over a watermark layout, then lets the user share it or save and leave. A
 * camera photo goes through these steps: permission check, then capturePhoto, then
 * onActivityResult, which moves the camera's temp file to fileUri and shows it. The share and back
 * buttons are wired in onResume. Share builds a short list of installed apps on a background
 * thread, checks permissions and opens a picker. An app named Facebook goes through
 * FaceBookManager as Base64; any other app gets a direct send intent. The fields fileUri,
 * galleryFileUri and isFromGallery steer every step and are kept in the saved bundle.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.AppRowItem;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.FaceBookManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.adapter.ShareAdapter;
import com.fenvovio.treasurehunt.utils.Base64Utils;
import com.fenvovio.treasurehunt.utils.FileUtils;
import com.fenvovio.treasurehunt.utils.ImageUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ImageCaptureAndShareActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{

    /**
     * Codes for the camera and gallery results. They differ from the permission codes below, so
     * onActivityResult can tell the cases apart.
     */
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 101;
    private static final int SELECT_IMAGE_REQUEST_CODE = 102;
    private static final int RC_SHARE_PERMISSION = 2;

    /**
     * RC_CAPTURE_PHOTO and RC_SHARE_PERMISSION serve as permission request codes. They also come
     * back to onActivityResult when the user returns from the settings screen.
     */
    public static final int RC_CAPTURE_PHOTO = 1;

    /**
     * The camera photo's destination in imageRoot. The watermarked image is later written over the
     * same path.
     */
    private Uri fileUri;
    private Uri galleryFileUri;
    private ImageView image; 
    private File imageRoot; 
    private GameConfigDto gameConfiguration; 
    /**
     * Makes sure the watermark is drawn and saved only once per instance. It is not put into the
     * bundle, so it starts as false again after the activity is recreated.
     */
    private boolean isImageSaved;
    private boolean isFromGallery;
    private TreasureHuntSqlLiteAccess sqlLiteAccess;
    /**
     * Filled once by handleSharePhoto; while it is non-empty, later share taps skip rebuilding it.
     */
    private ArrayList<AppRowItem> installedApps = new ArrayList<AppRowItem>();
    private FaceBookManager faceBookManager = new FaceBookManager();
    private RelativeLayout waterMarkLayout;
    private ScreenManager screenManager = new ScreenManager(this);
    private ProgressDialog progressDialog;
    /**
     * Both permissions are needed. onPermissionsGranted acts only when the full set is granted.
     */
    private String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The current screen config. It is used to go back to that level when permissions are denied.
     */
    private ScreenConfigDto dto;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FaceBookManager is told about each lifecycle callback this activity gets: create,
        // resume, pause, save state, result and destroy.
        faceBookManager.onCreate(this, savedInstanceState);
        setContentView(R.layout.activity_image_capture_share);
        // Camera photos go into a folder named after the app, under the public Pictures directory.
        imageRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
        gameConfiguration = sqlLiteAccess.getGameConfiguration();
        dto = sqlLiteAccess.getCurrentScreenConfig();
        image = (ImageView) findViewById(R.id.image);
        waterMarkLayout = (RelativeLayout) findViewById(R.id.waterMarkLayout);
        // After recreation the camera file, the gallery Uri, the source flag and the Facebook
        // state are restored from the bundle. The image is redrawn from fileUri or galleryFileUri.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("imageFileUri");
            galleryFileUri = savedInstanceState.getParcelable("galleryFileUri");
            isFromGallery = savedInstanceState.getBoolean("isFromGallery");
            if (fileUri != null) {
                Bitmap bitmap = getImageBitmap();
                image.setImageBitmap(bitmap);
            } else if (galleryFileUri != null) {
                // Gallery images are decoded from their real file path. The watermark view is
                // hidden for them here, and again in onActivityResult.
                image.setImageBitmap(BitmapFactory.decodeFile(FileUtils.getRealPath(this, galleryFileUri)));
                findViewById(R.id.waterMark).setVisibility(View.GONE);
            }
        } else if (getIntent().getBooleanExtra(IntentKeys.selectFromGallery.toString(), false)) {
            isFromGallery = true;
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, SELECT_IMAGE_REQUEST_CODE);
        } else {
            // The name has the form img_<current millis>.png. The file does not exist until
            // onActivityResult moves the camera's temp file to it.
            String fileName = "img_" + System.currentTimeMillis() + ".png";
            fileUri = Uri.fromFile(new File(imageRoot, fileName));
            // The camera starts only once both permissions are held; otherwise the request goes
            // through EasyPermissions first.
            getCameraPermission(RC_CAPTURE_PHOTO);
        }
    }

    /**
     * Runs on each onResume, so the click listeners are set again and replace the old ones.
     */
    private void initializeShareAndSave() {
        // Fades the tapped button from full to half opacity as tap feedback.
        final AlphaAnimation anim = new AlphaAnimation(1f, 0.5f);
        final LinearLayout shareImgLayout = (LinearLayout) findViewById(R.id.shareImgLayout);
        shareImgLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareImgLayout.startAnimation(anim);
                showProgressDialog();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The app list is built only on the first tap. handleSharePhoto also saves
                        // the watermarked camera image before querying.
                        if (installedApps.size() == 0) {
                            handleSharePhoto();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        dismissProgressDialog();
                        // The dialog opens only if at least one matching app was found. Otherwise
                        // the tap just shows and dismisses the spinner.
                        if (installedApps.size() > 0) {
                            getCameraPermission(RC_SHARE_PERMISSION);
                        }
                    }
                }.execute();
            }
        });

        final LinearLayout backLayout = (LinearLayout) findViewById(R.id.backLayout);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backLayout.startAnimation(anim);
                showProgressDialog();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Back saves the watermarked camera photo before closing. Gallery images
                        // are left as they are.
                        if (!isFromGallery) {
                            saveWaterMarkedImage();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        dismissProgressDialog();
                        finish();
                    }
                }.execute();
            }
        });
    }

    private void showProgressDialog() {
        // A new dialog is made on each call. dismissProgressDialog closes only the most recent one
        // and needs this method to have run first.
        progressDialog = new ProgressDialog(ImageCaptureAndShareActivity.this, R.style.CustomDialog);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    private void handleSharePhoto() {
        if (!isFromGallery) {
            saveWaterMarkedImage();
        }
        // Finds activities that accept an image/png send, and keeps only those whose package name
        // contains one of four listed names.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        final PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        for (ResolveInfo info : resInfo) {
            // Reset for each entry. An app with several send activities returns several entries
            // with the same package, but it is added only once, found by a case-insensitive
            // package match.
            boolean alreadyExists = false;
            String packageName = info.activityInfo.packageName;
            if (packageName.contains("com.facebook.katana") || packageName.contains("com.whatsapp")
                    || packageName.contains("com.twitter.android") || packageName.contains("com.google.android.gm")) {
                if (installedApps.size() > 0) {
                    for (AppRowItem a : installedApps) {
                        if (a.getPackageName().equalsIgnoreCase(packageName)) {
                            alreadyExists = true;
                        }
                    }
                }
                if (!alreadyExists) {
                    final Drawable packageIcon = info.activityInfo.applicationInfo.loadIcon(pm);
                    CharSequence text = info.activityInfo.applicationInfo.loadLabel(pm);
                    String title = text.toString();
                    AppRowItem item = new AppRowItem();
                    item.setIcon(packageIcon);
                    item.setPackageName(packageName);
                    item.setAppName(title);
                    installedApps.add(item);
                }
            }
        }
    }

    /**
     * The list rows follow installedApps in order, so a clicked position maps straight to an entry
     * there.
     */
    private void showShareDialog() {
        final Dialog dialog = new Dialog(ImageCaptureAndShareActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View shareAppLayout = inflater
                .inflate(R.layout.share_dialog_main, null);
        final ListView listView = (ListView) shareAppLayout
                .findViewById(R.id.shareAppsList);
        ShareAdapter adapter = new ShareAdapter(ImageCaptureAndShareActivity.this, installedApps);
        listView.setAdapter(adapter);
        setUpAppSelection(dialog, listView);
        dialog.setTitle(getResources().getString(R.string.share_title));
        dialog.setContentView(shareAppLayout);
        dialog.show();
    }

    public void setUpAppSelection(final Dialog dialog, final ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppRowItem item = installedApps.get(position);
                // Facebook is recognised by its displayed label, not its package name.
                if (item.getAppName().equalsIgnoreCase("Facebook")) {
                    // For a camera photo the dialog closes only if the file decodes. If the bitmap
                    // is null, the dialog stays open and nothing is shared.
                    if (!isFromGallery) {
                        Bitmap bitmap = getImageBitmap();
                        if (bitmap != null) {
                            dialog.dismiss();
                            String encodedImage = Base64Utils.encodeToBase64(getImageBitmap());
                            faceBookManager.saveAndShareImageViaFacebook(encodedImage);
                        }
                    } else {
                        dialog.dismiss();
                        // For a gallery image the dialog closes first. If the Uri has no real
                        // path, a toast is shown and the activity finishes.
                        String filePath = FileUtils.getRealPath(ImageCaptureAndShareActivity.this, galleryFileUri);
                        if (filePath != null) {
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            String encodedImage = Base64Utils.encodeToBase64(bitmap);
                            faceBookManager.saveAndShareImageViaFacebook(encodedImage);
                        } else {
                            Toast.makeText(ImageCaptureAndShareActivity.this, getResources().getString(R.string.fetch_failed), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                } else {
                    dialog.dismiss();
                    shareVia(item.getPackageName());
                }
            }
        });
    }

    /**
     * packageName is the target package name. setPackage limits the chooser to that one app.
     */
    private void shareVia(final String packageName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.setPackage(packageName);
        // The game name is the subject and the title. The body is the game name, plus the branding
        // message on a new line when that message is not empty.
        share.putExtra(Intent.EXTRA_SUBJECT, gameConfiguration.getGameName());
        if (!StringUtils.isEmpty(gameConfiguration.getGameBrandingMessage())) {
            share.putExtra(Intent.EXTRA_TEXT, gameConfiguration.getGameName() + "\n" + gameConfiguration.getGameBrandingMessage());
        } else {
            share.putExtra(Intent.EXTRA_TEXT, gameConfiguration.getGameName());
        }
        share.putExtra(Intent.EXTRA_TITLE, gameConfiguration.getGameName());
        // A camera photo is shared by its content Uri from the FileProvider (its file Uri before
        // Android 7), a gallery image by the Uri returned from the picker.
        if (!isFromGallery) {
            share.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(getApplicationContext(),
                            getResources().getString(R.string.file_provider_authority), new File(fileUri.getPath())) :
                    fileUri);
        } else {
            share.putExtra(Intent.EXTRA_STREAM, galleryFileUri);
        }
        // setFlags replaces any earlier flags on the intent with this single grant.
        share.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // setPackage already limits the intent to one app, and the package name is used as the
        // chooser title.
        startActivity(Intent.createChooser(share, packageName));
    }

    protected Bitmap convertViewToBitmap(RelativeLayout relativeLayout) {
        // Uses the measured size, so the layout must already be measured; a zero width or height
        // makes createBitmap throw. At 4 bytes per pixel, a 1080x1920 view needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(relativeLayout.getMeasuredWidth(), relativeLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        relativeLayout.draw(canvas);
        return bitmap;
    }

    private void capturePhoto() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to a temp file, not straight to fileUri. If that file does not exist,
        // no camera is started and the screen stays empty.
        File imageFile = FileUtils.createNewFile(getApplicationContext(),
                getResources().getString(R.string.temp_file_name));
        if (imageFile.exists()) {
            // From Android 7 the camera gets a FileProvider content Uri; before that it gets a
            // plain file Uri.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(getApplicationContext(),
                            getResources().getString(R.string.file_provider_authority), imageFile) :
                    Uri.fromFile(imageFile));
            camera.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, CAPTURE_IMAGE_REQUEST_CODE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                File tempFile = FileUtils.openFile(getApplicationContext(),
                        getResources().getString(R.string.temp_file_name));
                // The folder is created first so the temp file can be renamed into it. A rename
                // cannot cross storage volumes; the photo is then copied.
                imageRoot.mkdirs();
                File file = new File(fileUri.getPath());
                // If the rename fails, the temp file is copied to the destination instead.
                if (!tempFile.renameTo(file)) {
                    FileUtils.copyFile(tempFile, file);
                }
                // Registers the photo with the media store so the gallery can show it.
                addImageMetadata(file);
                Bitmap bitmap = getImageBitmap();
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling the camera or the picker closes the screen, because there is nothing
                // to show.
                finish();
            }
        } else if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
            if (data != null && resultCode == RESULT_OK) {
                // galleryFileUri is set only on success. A null intent or a failed result leaves
                // it unchanged.
                galleryFileUri = data.getData();
                String filePath = FileUtils.getRealPath(this, galleryFileUri);
                if (filePath != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    image.setImageBitmap(bitmap);
                    findViewById(R.id.waterMark).setVisibility(View.GONE);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.fetch_failed), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == RC_CAPTURE_PHOTO){
            getCameraPermission(RC_CAPTURE_PHOTO);
        } else if (requestCode == RC_SHARE_PERMISSION){
            getCameraPermission(RC_SHARE_PERMISSION);
        }
        // Every result is passed to FaceBookManager, whatever branch ran above.
        faceBookManager.onActivityResult(requestCode, resultCode, data);
    }

    private void addImageMetadata(File file) {
        ContentValues values = new ContentValues();
        // The row holds only the absolute path, in the DATA column of the external images table.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        ContentResolver resolver = getContentResolver();
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Needs a non-null fileUri. Returns null if the file is missing or cannot be decoded;
     * otherwise it returns the bitmap rotated to match its EXIF data.
     */
    private Bitmap getImageBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
        if (bitmap != null) {
            bitmap = ImageUtils.getExifAdjustedImage(bitmap, fileUri);
        }
        return bitmap;
    }

    private void saveWaterMarkedImage() {
        if (!isImageSaved) {
            File file = new File(fileUri.getPath());
            // Renders the whole waterMarkLayout, with the image and its overlay, and writes it
            // over the camera file at the same path.
            final Bitmap source = convertViewToBitmap(waterMarkLayout);
            fileUri = Uri.fromFile(file);
            FileUtils.saveImageToFile(source, file);
            isImageSaved = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        faceBookManager.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        faceBookManager.onResume();
        // The buttons are wired here rather than in onCreate, so they are set up again after every
        // pause.
        initializeShareAndSave();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        faceBookManager.onSaveInstanceState(outState);
        // fileUri is null for gallery images. galleryFileUri is stored even when it is null.
        if (fileUri != null) {
            outState.putParcelable("imageFileUri", fileUri);
        }
        outState.putParcelable("galleryFileUri", galleryFileUri);
        outState.putBoolean("isFromGallery", isFromGallery);
    }

    @Override
    public void onPause() {
        super.onPause();
        faceBookManager.onPause();
    }


    /**
     * The swipe callbacks do nothing on this screen.
     */
    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public boolean isRestore() {
        return false;
    }

    /**
     * With both permissions held, the code acts at once by request code: 1 takes a photo and 2
     * opens the share dialog. Otherwise EasyPermissions asks with a rationale, and the answer
     * arrives in onPermissionsGranted or onPermissionsDenied.
     */
    private void getCameraPermission(int requestCode) {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            switch (requestCode) {
                case RC_CAPTURE_PHOTO:
                    capturePhoto();
                    break;
                case RC_SHARE_PERMISSION:
                    showShareDialog();
                    break;
            }
        } else {
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.camera_permission), requestCode, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions read the result and call this activity's granted and denied
        // callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Acts only when all permissions are granted at once. If only one of the two is granted, 1
        // does not equal 2, so nothing happens here.
        if (this.permissions.length == perms.size()) {
            switch (requestCode) {
                case RC_CAPTURE_PHOTO:
                    capturePhoto();
                    break;
                case RC_SHARE_PERMISSION:
                    showShareDialog();
                    break;
            }
        }
    }

    @Override
    public void onPermissionsDenied(final int requestCode, List<String> perms) {
        // If a permission is permanently denied, OK opens this app's settings page, using the same
        // request code so that returning from it checks again. Cancel goes back to the saved
        // level.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.permission_title);
            alertDialogBuilder.setMessage(R.string.permission_message).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + BuildConfig.APPLICATION_ID));
                            startActivityForResult(intent, requestCode);
                        }
                    }).setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    screenManager.moveToSpecificLevel(dto);
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            // A denial that is not permanent goes straight back to the saved level, without asking
            // again.
            screenManager.moveToSpecificLevel(dto);
        }
    }
}
