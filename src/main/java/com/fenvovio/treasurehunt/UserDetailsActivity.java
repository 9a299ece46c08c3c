/*
 * Collects the player's first name, last name, email and an optional profile picture, stores them
 * in the SQLite store, then moves to the next screen. On creation it loads game and screen
 * configuration, fills the form from the stored profile and shared preferences, resets timer
 * records, starts the score service and chooses the file URI for a captured photo. A picture comes
 * from the camera, after the camera and storage permissions are granted, or from the gallery.
 * Either way it opens in a crop view that replaces the form. Pressing continue in that mode crops
 * on a background thread and a Handler restores the form. The visibility of contentLayout is the
 * shared mode flag that continue, back and swipe all check.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.edmodo.cropper.CropImageView;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.TransactionDetailsDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.manager.StatisticsManager;
import com.fenvovio.treasurehunt.utils.DateUtils;
import com.fenvovio.treasurehunt.utils.FileUtils;
import com.fenvovio.treasurehunt.utils.ImageUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Initial activity for getting user details to
 * save in database
 *
 * @see com.fenvovio.treasurehunt.dto.UserProfileDto
 */
public class UserDetailsActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    // Camera activity request codes
    private final int cameraCaptureImageRequestCode = 100;

    /**
     * Request code for the gallery pick. It differs from the camera code so onActivityResult can
     * tell the two results apart.
     */
    private static final int SELECT_IMAGE_REQUEST_CODE = 102;
    private ImageView profilePicView;
    private EditText firstName, lastName, email;
    private LinearLayout contentLayout;
    private CropImageView cropImageView;
    private TextView continuePlay;
    /**
     * Holds the cropped image after it is resized to 200x200. The crop thread writes it and the
     * handler reads it to draw the circular preview.
     */
    private Bitmap profilePicBitmap = null;
    /**
     * The image that saveProfileDetails writes under "<email>.png". It starts as the stored
     * current player image and is replaced by the full-size crop when a new photo is set.
     */
    private Bitmap uniqueProfilePic = null;
    private UserProfileDto userProfile;
    private TreasureHuntSqlLiteAccess sqlLiteAccess;
    private GameConfigDto gameDto;
    private ProgressDialog progressDialog;

    /**
     * Subfolder named after the app inside the app-specific external Pictures directory. It is
     * created only in takeImageForCropping, just before the captured photo is moved into it.
     */
    private File imageRoot;
    private Uri fileUri;
    private ScoreManager scoreManager = new ScoreManager(this);
    /**
     * Set true by swipeLeft and false by the continue button. setProfileDetails reads it to choose
     * between the animated and the plain transition.
     */
    private boolean isSwipeAnimationRequired = false;
    private ScreenConfigDto dto;
    private ScreenManager screenManager = new ScreenManager(this);
    private File picFile;

    // Camera and storage permissions
    private String[] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Passed to EasyPermissions. The grant and deny callbacks do not check it.
     */
    private static final int RC_CAMERA_AND_STORAGE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, otherwise Android throws, so
        // it comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        imageRoot = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));

        sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
        // gameDto and dto must be loaded before enableSwipeIfNextScreenVisited and
        // dispalyUserDetailsIfPresent, which read them.
        gameDto = sqlLiteAccess.getGameConfiguration();
        dto = sqlLiteAccess.getCurrentScreenConfig();
        final TextView uploadPic = (TextView) this.findViewById(R.id.uploadPic);

        contentLayout = (LinearLayout) this.findViewById(R.id.contentLayout);
        profilePicView = (ImageView) this.findViewById(R.id.profilePic);
        continuePlay = (TextView) this.findViewById(R.id.continuePlay);

        //get the edit text views and set input types
        firstName = (EditText) this.findViewById(R.id.firstName);
        lastName = (EditText) this.findViewById(R.id.lastName);
        email = (EditText) this.findViewById(R.id.email);
        // validateField recognises the email field by this exact combined input type, so changing
        // it here also changes which check that field gets.
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // Keeps the crop box at a fixed aspect ratio. The cropped result is resized to 200x200
        // afterwards.
        cropImageView.setFixedAspectRatio(true);

        enableSwipeIfNextScreenVisited();
        dispalyUserDetailsIfPresent();

        uploadPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request camera and storage permissions
                getCameraAndFilePermission();
            }
        });

        firstName.setOnFocusChangeListener(new Validation());
        lastName.setOnFocusChangeListener(new Validation());
        email.setOnFocusChangeListener(new Validation());

        continuePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any flag left by an earlier swipe that failed validation, so a tap never
                // triggers the animated transition.
                isSwipeAnimationRequired = false;
                setProfileDetails();
            }
        });

        //clear timer records if already present, and start the score service.
        scoreManager.clearTimerRecords();
        scoreManager.startScoreService();

        // A restored state reuses the earlier target URI, so a camera result that arrives after
        // recreation is renamed into the same file. A fresh start names it
        // img_<currentTimeMillis>.png under imageRoot, also when it opens the gallery first.
        if (savedInstanceState != null) {
            // The saved URI may be absent if it was never put in the bundle, in which case fileUri
            // is null.
            fileUri = savedInstanceState.getParcelable("imageFileUri");
        } else if (getIntent().getBooleanExtra(IntentKeys.selectFromGallery.toString(), false)) {
            // fileUri is set here as well, although the gallery result is decoded from the
            // returned content stream, not from this file.
            fileUri = Uri.fromFile(new File(imageRoot, "img_" + System.currentTimeMillis() + ".png"));
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_IMAGE_REQUEST_CODE);
        } else {
            String capturedFile = "img_" + System.currentTimeMillis() + ".png";
            fileUri = Uri.fromFile(new File(imageRoot, capturedFile));
        }
    }

    /**
     * Loads the stored profile and shows the image saved as "<email>.png" as a circle.
     * uniqueProfilePic is set to the current player image, so saving without a new photo rewrites
     * that image under the email entered. The email field is filled from shared preferences rather
     * than the profile, and it is locked when the game uses username and password login.
     */
    private void dispalyUserDetailsIfPresent() {
        userProfile = sqlLiteAccess.getUserProfileData();
        Bitmap tempImage = UiUtils.getCurrentPlayerImage(getApplicationContext()); // get and restore the image
        profilePicView.setImageBitmap(ImageUtils.getCircleBitmap(UiUtils.getUserImage(this, userProfile.getEmail() + ".png")));
        uniqueProfilePic = tempImage;


        if (!StringUtils.isEmpty(userProfile.getFirstname()))
            firstName.setText(userProfile.getFirstname());

        if (!StringUtils.isEmpty(userProfile.getLastname()))
            lastName.setText(userProfile.getLastname());

        if (!StringUtils.isEmpty(UiUtils.getEmailIdFromSharedPreference(this))) {
            email.setText(UiUtils.getEmailIdFromSharedPreference(this));
            if (gameDto.isUserNameAndPassword())
                email.setEnabled(false);
        }
    }

    /**
     * Creates the uncropped temporary file and points the camera at it. If the file does not exist
     * afterwards, nothing is launched.
     */
    private void captureProfilePic() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tempFile = FileUtils.createNewFile(getApplicationContext(), getResources().getString(R.string.profile_pic_name_uncropped));
        if (tempFile.exists()) {
            Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                photoURI = FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.file_provider_authority), tempFile);
            else
                photoURI = Uri.fromFile(tempFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // setFlags replaces all intent flags with the write grant, which lets the camera app
            // write to the content URI.
            cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, cameraCaptureImageRequestCode);
        }
    }

    /**
     * Stateless focus listener, so each field can have its own instance. It hands every focus
     * change to validateField.
     */
    private final class Validation implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean isFocussed) {
            validateField((EditText) view, isFocussed);
        }
    }

    /**
     * On gaining focus a field gets a blue border. On losing focus it gets a red border if it is
     * empty or, for the email type, not a valid address. A valid field keeps whatever border it
     * had last.
     */
    public void validateField(EditText txtView, boolean isFocussed) {
        if (!isFocussed) {
            // TYPE_CLASS_TEXT (0x1) combined with TYPE_TEXT_VARIATION_EMAIL_ADDRESS (0x20) gives
            // 0x21. Only the email field matches this value; the name fields fall through to the
            // empty check.
            if (txtView.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                if (StringUtils.isEmpty(txtView.getText().toString()) ||
                        !(Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches())) {
                    txtView.setBackgroundResource(R.drawable.textview_background_red_border);
                }
            } else {
                if (StringUtils.isEmpty(txtView.getText().toString())) {
                    txtView.setBackgroundResource(R.drawable.textview_background_red_border);
                }
            }
        } else {
            txtView.setBackgroundResource(R.drawable.textview_background_blue_border);
        }
    }

    /**
     * Validates and saves the profile details, then moves to the next level,
     * with animation when triggered by a swipe. While the crop view is shown,
     * sets the cropped image as profile pic instead.
     */
    public void setProfileDetails() {
        if (contentLayout.getVisibility() == View.VISIBLE) { //validate profile details
            // Clearing focus runs the blur validation on all three fields, and showInvalid can
            // then rely on hasFocus() being false.
            clearFocus();
            if (isValidProfileDetails()) {
                // The profile is saved before statistics and scores are sent, and all sending
                // happens before the screen is left.
                saveProfileDetails();
                final StatisticsManager statisticsManager = new StatisticsManager(UserDetailsActivity.this);
                statisticsManager.updateStatisticsData(); //update and send users stats data
                statisticsManager.sendStatisticsData();
                scoreManager.sendScores();
                if (isSwipeAnimationRequired) {
                    screenManager.moveToNextLevel(true); //move to next level with anim
                } else {
                    moveToNextLevel(); //move to next level without anim
                }
            } else {
                showInvalid();
                enableSwipeIfNextScreenVisited();
            }
        } else { //crop view is shown; set the cropped image as profile pic
            setProfileImage();
        }
    }

    public void enableSwipeIfNextScreenVisited() {
        // enable swipe gesture if next screen already visited
        if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto))
            this.enableSwipe(true, false);
    }

    public void clearFocus() {
        firstName.clearFocus();
        lastName.clearFocus();
        email.clearFocus();
    }

    /**
     * Since clearFocus has already run, each field is checked as unfocused. For example, an empty
     * last name gets a red border before the toast appears.
     */
    public void showInvalid() {
        validateField(firstName, firstName.hasFocus());
        validateField(lastName, lastName.hasFocus());
        validateField(email, email.hasFocus());
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_toast_not_valid), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a spinner that cannot be cancelled, which blocks input while the crop is resized and
     * written to the profile_pic_name file on a worker thread. The worker then sends message 0 to
     * the handler, which updates the UI on the main thread.
     */
    private void setProfileImage() {
        progressDialog = new ProgressDialog(this, R.style.CustomDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                profilePicBitmap = cropImageView.getCroppedImage();
                // Keeps the full-size crop for saveProfileDetails before the next line replaces
                // profilePicBitmap with the 200x200 copy.
                uniqueProfilePic = profilePicBitmap;
                profilePicBitmap = ImageUtils.getResizedBitmap(profilePicBitmap, 200, 200);
                File imageFile = FileUtils.createNewFile(getApplicationContext(), getResources().getString(R.string.profile_pic_name));
                FileUtils.saveImageToFile(profilePicBitmap, imageFile); //save the image to file
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs it. Here that is the
     * main thread creating the activity, so handleMessage can touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            cropImageView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            //Display circle shaped image in the view
            profilePicView.setImageBitmap(ImageUtils.getCircleBitmap(profilePicBitmap));
            //Mark the user data as not sent, so it is sent again with the new picture.
            UserProfileDto data = sqlLiteAccess.getUserProfileData();
            // The sent flag is reset only when the stored profile already has an email. A
            // first-time player has nothing sent yet.
            if (data.getEmail() != null) {
                sqlLiteAccess.setUserDataSentFlag(data.getEmail(), false);
            }
            continuePlay.setText(getResources().getString(R.string.continue_to_game));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera cancel shows a toast, and other result codes are ignored. A picture picked
        // from the gallery opens in the crop view as a captured photo does.
        if (requestCode == cameraCaptureImageRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                takeImageForCropping();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_toast_cancelled_capture), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == SELECT_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // try-with-resources closes the stream. A URI that cannot be opened raises
            // FileNotFoundException, which is an IOException and so ends in the fetch-failed
            // toast.
            try (InputStream pickedImage = getContentResolver().openInputStream(data.getData())) {
                contentLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.VISIBLE);
                cropImageView.setImageBitmap(BitmapFactory.decodeStream(pickedImage));
                continuePlay.setText(getResources().getString(R.string.crop_and_set_photo));
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.fetch_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //open the captured photo in a crop view
    public void takeImageForCropping() {
        String imgFilePath = getResources().getString(R.string.profile_pic_name_uncropped);
        File savedFile = FileUtils.openFile(getApplicationContext(), imgFilePath);

        // renameTo cannot move a file into a directory that does not exist, so imageRoot is
        // created first.
        imageRoot.mkdirs();
        // getPath gives a usable filesystem path because fileUri was built by Uri.fromFile.
        final File newFile = new File(fileUri.getPath());
        savedFile.renameTo(newFile);

        addImageMetadata(newFile);

        Bitmap capturedImage = getCapturedPic();
        contentLayout.setVisibility(View.GONE);
        cropImageView.setVisibility(View.VISIBLE);
        cropImageView.setImageBitmap(capturedImage);

        continuePlay.setText(getResources().getString(R.string.crop_and_set_photo));
    }

    //Get the captured photo from fileUri
    private Bitmap getCapturedPic() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        Bitmap bmp = BitmapFactory.decodeFile(fileUri.getPath(), opt);
        if (bmp != null) {
            bmp = ImageUtils.getExifAdjustedImage(bmp, fileUri);
        }
        return bmp;
    }

    /**
     * Inserts a row holding only the file path into the external images table, which gives the
     * photo a MediaStore entry.
     */
    private void addImageMetadata(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

        getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private boolean isValidProfileDetails() {
        return !StringUtils.isEmpty(firstName.getText().toString()) &&
                !StringUtils.isEmpty(lastName.getText().toString()) &&
                !StringUtils.isEmpty(email.getText().toString()) &&
                Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches();
    }

    private void saveProfileDetails() {
        UserProfileDto newDto = new UserProfileDto();
        newDto.setFirstname(firstName.getText().toString());
        newDto.setLastname(lastName.getText().toString());
        // The email is lowercased before storing. The picture file name and the transaction use
        // this same lowercased value, matching the "<email>.png" name the screen reads back.
        String newEmail = email.getText().toString().toLowerCase();
        newDto.setEmail(newEmail);

        String emailInSharedPref = UiUtils.getEmailIdFromSharedPreference(this);
        if (!StringUtils.isEmpty(emailInSharedPref) && (!newEmail.equalsIgnoreCase(emailInSharedPref))) {
            UiUtils.setAttemptId(this);
        }
        sqlLiteAccess.insertUserProfileData(newDto);
        sqlLiteAccess.insertLatestUserProfileData(newDto);

        // Null only if no current player image was found and no crop was made. In that case no
        // picture file is written.
        if (uniqueProfilePic != null) {
            uniqueProfilePic = ImageUtils.getResizedBitmap(uniqueProfilePic, 200, 200); // Resize image
            File file = FileUtils.createNewFile(getApplicationContext(), newEmail + ".png"); // Save image
            FileUtils.saveImageToFile(uniqueProfilePic, file);
        }

        UiUtils.setFeedBackEmailId(this, newEmail);

        // Records a transaction for this email, game id, current time and the attempt id chosen
        // above.
        TransactionDetailsDto transactionDto = new TransactionDetailsDto();
        transactionDto.setEmail(newEmail);
        transactionDto.setGameId(String.valueOf(gameDto.getGameId()));
        transactionDto.setTransactionDatetime(DateUtils.getCurrentTime());
        transactionDto.setAttemptId(UiUtils.getAttemptId(this));
        sqlLiteAccess.insertUserTransactionData(transactionDto);
    }

    /**
     * super is not called. Back only opens the cancel prompt in crop mode and does nothing while
     * the form is shown.
     */
    @Override
    public void onBackPressed() {
        if (cropImageView.getVisibility() == View.VISIBLE) {
            cancelSettingNewImage();
            return;
        }
    }

    /**
     * Yes returns to the form without cropping and leaves the captured file and fileUri as they
     * are. No only closes the dialog, so the crop view stays.
     */
    private void cancelSettingNewImage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.profile_alert_cancel_title));
        alertDialog.setMessage(getResources().getString(R.string.profile_alert_cancel_setting_image));
        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                contentLayout.setVisibility(View.VISIBLE);
                cropImageView.setVisibility(View.GONE);
                continuePlay.setText(getResources().getString(R.string.continue_to_game));
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when set.
        if (fileUri != null) {
            // Restored in onCreate so a camera result that arrives after recreation uses the same
            // target path.
            outState.putParcelable("imageFileUri", fileUri);
        }
    }

    @Override
    public void swipeRight() {
        //user swiped Right
    }

    /**
     * Only acts in form mode. A swipe while cropping is ignored, so it cannot save details halfway
     * through a crop.
     */
    @Override
    public void swipeLeft() {
        // user swiped Left; start animation to next screen
        if (contentLayout.getVisibility() == View.VISIBLE) {
            isSwipeAnimationRequired = true;
            setProfileDetails();
        }
    }

    /**
     * If both permissions are already held, the camera opens at once. Otherwise EasyPermissions
     * asks for them and the callbacks below continue the flow.
     */
    private void getCameraAndFilePermission() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            captureProfilePic();
        } else {
            EasyPermissions.requestPermissions(this,
                    getResources().getString(R.string.camera_permission),
                    RC_CAMERA_AND_STORAGE,
                    permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The camera opens only when the number granted equals the number requested. For example,
        // if only CAMERA is granted, 1 is not equal to 2 and nothing happens.
        if (permissions.length == perms.size())
            captureProfilePic();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A settings dialog appears only when a permission was permanently denied. An ordinary
        // denial does nothing, so the user can tap again to be asked.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
