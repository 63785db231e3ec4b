/*
 * Lets the user write a four-choice quiz about one idol and post it through
 * ApiResources.writeQuiz. The quiz has a question, four choices, an answer number, a difficulty, a
 * description and an optional photo. onCreate wires the inputs to onClick, starts loadIdolList in
 * the background and restores the chosen idol after recreation. A photo passes from pickPhoto to
 * startCrop and launchCropper, back through onActivityResult, and into setPhoto, which downscales
 * it into JPEG bytes kept in photoBytes. idolId, answerNumber, difficulty and photoBytes carry the
 * choices from the dialogs into submitQuiz, which holds the submit button disabled while a post is
 * in flight.
 */
package net.ib.mn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.gson.Gson;
import com.soundcloud.android.crop.Crop;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.ProgressDialogFragment;
import net.ib.mn.dialog.QuizIdolOptionDialogFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.MediaStoreUtils;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the five tappable views. It is also the callback target of
 * the idol picker dialog, whose onItemClickCallback copies the picked idol into idolNameView and
 * idolId.
 */
public class IdolQuizWriteActivity extends BaseActivity implements TextWatcher, View.OnClickListener, QuizIdolOptionDialogFragment.onItemClickCallbackListener{

    private IdolAccount account;
    /**
     * Server id of the chosen idol; 0 until one is picked or restored, and sent as it stands by
     * submitQuiz.
     */
    private int idolId;
    /**
     * The correct choice, 1 to 4, set from the answer dialog; onCreate starts it at 1.
     */
    private int answerNumber;
    /**
     * 3 for high, 2 for mid and 1 for low, as mapped in showDifficultyDialog; onCreate starts it
     * at 1.
     */
    private int difficulty;
    /**
     * Holds whichever of the answer or difficulty dialogs was opened last, so that their item
     * listeners can dismiss it.
     */
    private Dialog dialog;
    /**
     * The downscaled JPEG built by setPhoto; null while no photo is attached, and passed to
     * writeQuiz as it stands.
     */
    private byte[] photoBytes;
    /**
     * Temp file the external crop app writes into; onActivityResult reads it back for request code
     * 7000.
     */
    private File cropFile;
    /**
     * True while no photo is attached; onClick uses it to decide whether the photo button picks a
     * new photo or removes the current one.
     */
    private Boolean noPhoto;

    private TextView idolLabel;
    private TextView idolNameView;
    private EditText quizContentEdit;
    private EditText choice1Edit;
    private EditText choice2Edit;
    private EditText choice3Edit;
    private EditText choice4Edit;
    private View answerView;
    private TextView answerText;
    private View difficultyView;
    private TextView difficultyText;
    private EditText descriptionEdit;
    private GifImageView photoView;

    private View selectIdolView;
    private View photoUploadButton;

    private Button submitButton;
    private ImageView photoUploadImage;
    private TextView photoLabel;

    /**
     * Builds an explicit intent with no extras; the activity needs no input to start.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, IdolQuizWriteActivity.class);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("IDOL_NAME", idolNameView.getText().toString());
        outState.putInt("IDOL_ID", idolId);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.quiz_button_write);
        setContentView(R.layout.activity_quiz_write);

        selectIdolView = findViewById(R.id.select_idol);

        idolLabel = (TextView) findViewById(R.id.idol_label);
        idolNameView = (TextView) findViewById(R.id.tvIdol);
        quizContentEdit = (EditText) findViewById(R.id.quizContent);
        choice1Edit = (EditText) findViewById(R.id.quizChoice1);
        choice2Edit = (EditText) findViewById(R.id.quizChoice2);
        choice3Edit = (EditText) findViewById(R.id.quizChoice3);
        choice4Edit = (EditText) findViewById(R.id.quizChoice4);
        answerView = findViewById(R.id.answer);
        answerText = (TextView) findViewById(R.id.tvAnswer);
        difficultyView = findViewById(R.id.difficulty);
        difficultyText = (TextView) findViewById(R.id.tvDifficulty);
        descriptionEdit = (EditText) findViewById(R.id.description);
        submitButton = (Button) findViewById(R.id.btn_write);
        photoUploadButton = findViewById(R.id.btn_photo_upload);
        photoView = (GifImageView) findViewById(R.id.photo);
        photoLabel = (TextView) findViewById(R.id.tvPhoto);

        photoUploadImage = (ImageView) findViewById(R.id.btn_photo_upload_img);

        selectIdolView.setOnClickListener(this);
        answerView.setOnClickListener(this);
        difficultyView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        photoUploadButton.setOnClickListener(this);
        quizContentEdit.addTextChangedListener(this);
        choice1Edit.addTextChangedListener(this);
        choice2Edit.addTextChangedListener(this);
        choice3Edit.addTextChangedListener(this);
        choice4Edit.addTextChangedListener(this);
        descriptionEdit.addTextChangedListener(this);

        idolLabel.setText(getString(R.string.stats_idol)+" : ");
        choice1Edit.setHint("1. " + getString(R.string.quiz_write_choice));
        choice2Edit.setHint("2. " + getString(R.string.quiz_write_choice));
        choice3Edit.setHint("3. " + getString(R.string.quiz_write_choice));
        choice4Edit.setHint("4. " + getString(R.string.quiz_write_choice));

        // The account is read before loadIdolList because the list callback compares each idol's
        // group with the account's most idol.
        account = IdolAccount.getAccount(this);

        // Starting values: no idol chosen, answer 1, lowest difficulty and no photo.
        idolId = 0;

        answerNumber = 1;

        difficulty = 1;

        noPhoto = true;

        // The request is asynchronous and fills idolList only when the response arrives, so the
        // list can still be empty if the picker is opened before then.
        loadIdolList(this);

        // Runs after the defaults so that a restored idol replaces idolId = 0; getInt yields 0 if
        // the key is absent.
        if(savedInstanceState != null){
            String idolName = savedInstanceState.getString("IDOL_NAME");
            int ididolId = savedInstanceState.getInt("IDOL_ID");

            idolNameView.setText(idolName);
            idolId = ididolId;
        }

    }

    //filling list with data
    final ArrayList<IdolModel> idolList = new ArrayList<>();

    /**
     * Dispatches by view id. The photo button acts as a toggle: it picks a photo while noPhoto is
     * true and removes the photo otherwise.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.select_idol:
                showIdolOptions();
                break;
            case R.id.answer:
                showAnswerDialog(this);
                break;
            case R.id.difficulty:
                showDifficultyDialog(this);
                break;
            case R.id.btn_write:

                // Hides the soft keyboard through the decor view's window token, which works
                // whichever field has focus, before the submit dialogs appear.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                submitQuiz(this);

                break;
            case R.id.btn_photo_upload:
                if(noPhoto) {
                    pickPhoto(null);
                }else{
                    // Remove photo
                    noPhoto = true;
                    // Clearing photoBytes means the next submit sends no image; the upload icon
                    // and label that setPhoto changed are put back.
                    photoBytes = null;
                    photoUploadImage.setVisibility(View.VISIBLE);
                    photoLabel.setText(getString(R.string.quiz_write_image));
                    photoView.setVisibility(View.GONE);
                }
                break;
            default: break;
        }
    }

    /**
     * Routes the results of the photo flow. Code 8000 is the gallery pick, whose URI goes on to
     * cropping. Code 7000 is the external crop app, which wrote into cropFile. The remaining two
     * codes belong to the crop libraries and hand back the cropped image's URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == 8000 && resultCode == RESULT_OK){
            startCrop(intent.getData());
        }else if (requestCode == 7000 && resultCode == RESULT_OK) {
            if (cropFile != null) {
                setPhoto(Uri.fromFile(cropFile));
                // deleteOnExit only schedules deletion when the VM exits; setPhoto has already
                // decoded the file by then.
                cropFile.deleteOnExit();
            }
        }else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(intent);
            setPhoto(uri);
        }else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                setPhoto(result.b());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.c();
                Toast.makeText(this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True when any of the six edit fields, the answer label or the idol label is empty. The
     * answer is tested through its label rather than answerNumber, because answerNumber always
     * holds a default. difficulty is not checked for the same reason.
     */
    private boolean isInputIncomplete(){
        if(quizContentEdit.getText().toString().isEmpty() ||
                choice1Edit.getText().toString().isEmpty() ||
                choice2Edit.getText().toString().isEmpty() ||
                choice3Edit.getText().toString().isEmpty() ||
                choice4Edit.getText().toString().isEmpty() ||
                descriptionEdit.getText().toString().isEmpty() ||
                answerText.getText().toString().isEmpty() ||
                idolNameView.getText().toString().isEmpty()){

            return true;
        }else{
            return false;
        }
    }

    /**
     * Validates the inputs, then posts every text field plus answerNumber, idolId, difficulty and
     * photoBytes. The submit button's enabled state works as the in-flight guard. Every path that
     * ends without finishing the activity sets it enabled again: the empty-input dialog, a false
     * success flag and a network error.
     */
    private void submitQuiz(final Context context){
        // Test and disable run together under the lock, so a second tap arriving while a
        // submission is pending returns early.
        synchronized (this){
            if(!submitButton.isEnabled()){
                return;
            }
            submitButton.setEnabled(false);
        }

        // Re-enabling waits until the user closes the message dialog.
        if(isInputIncomplete()) {
            Util.showMessageDialog(this, null, getString(R.string.quiz_write_empty),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.closeMessageDialog();
                            submitButton.setEnabled(true);
                        }
                    });
        }else{
            // Shown under the tag upload, which every response path uses to dismiss it.
            ProgressDialogFragment.showWithMessage(this, "upload", getString(R.string.quiz_button_write)+"...");
            String question = quizContentEdit.getText().toString();
            String choice1 = choice1Edit.getText().toString();
            String choice2 = choice2Edit.getText().toString();
            String choice3 = choice3Edit.getText().toString();
            String choice4 = choice4Edit.getText().toString();
            String comment = descriptionEdit.getText().toString();

            ApiResources.writeQuiz(this, question, choice1, choice2, choice3, choice4, answerNumber, comment, idolId, difficulty, photoBytes,
                    new RobustListener(this) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // A response can arrive with success false. Then the message from
                            // ErrorControl is shown and the user may retry.
                            if (response.optBoolean("success")) {
                                ProgressDialogFragment.dismissByTag(IdolQuizWriteActivity.this, "upload");

                                Util.showMessageDialog(context, null, getString(R.string.quiz_write_done),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Util.closeMessageDialog();
                                                // Only a successful post closes the activity, and
                                                // only after the user acknowledges the message.
                                                finish();
                                            }
                                        });
                            } else {
                                ProgressDialogFragment.dismissByTag(IdolQuizWriteActivity.this, "upload");
                                String msg = ErrorControl.getErrorMessage(context, response);
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                submitButton.setEnabled(true);
                            }
                        }
                    },
                    new RobustErrorListener(this) {
                        @Override
                        public void onErrorResponse(VolleyError volleyError, String errorMessage) {
                            Toast.makeText(context, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                            if(Util.isDebugMode()) {
                                showAlert(errorMessage);
                            }
                            ProgressDialogFragment.dismissByTag(IdolQuizWriteActivity.this, "upload");
                            submitButton.setEnabled(true);
                        }
                    }
            );
        }
    }

    /**
     * Shows the picked image and prepares the upload bytes. The width is first cut by halving into
     * a power-of-two inSampleSize, then a matrix scales the decoded bitmap to exactly the target
     * width. Example: a 4000x3000 file with the 1500 cap gives 4000/2=2000 > 1500, so scale
     * becomes 2 and width 2000. Then 2000/2=1000 is not above 1500, so the loop stops. The bitmap
     * decodes at 2000x1500, and result 0.75 brings it to 1500x1125.
     */
    private void setPhoto(final Uri photoUri) {
        noPhoto = false;
        photoUploadImage.setVisibility(View.GONE);
        photoLabel.setText(getString(R.string.quiz_write_delete_image));

        if(photoView.getVisibility() == View.GONE) {
            photoView.setVisibility(View.VISIBLE);
        }

        // When photoView.b() returns true, the URI is applied only inside the OnAnimationStop
        // callback, posted to the view's queue, and that listener is registered before d() is
        // called; otherwise the URI is set at once.
        if (photoView.b()) {
            photoView.setOnAnimationStop(new GifImageView.OnAnimationStop() {
                @Override
                public void onAnimationStop() {
                    photoView.post(new Runnable() {
                        @Override
                        public void run() {
                            photoView.setImageURI(photoUri);
                        }
                    });
                }
            });
            photoView.d();
        } else {
            photoView.setImageURI(photoUri);
        }

        // Loosely resize photo
        int maxPhotoWidth = 1500;

        // Get Width/Height
        BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = 1;
        options.inJustDecodeBounds = true;
        // Bounds-only decode: fills outWidth and outHeight without allocating pixels. decodeFile
        // takes getPath, so the URI must point at a local file.
        BitmapFactory.decodeFile(photoUri.getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;

        // An image narrower than 1500 keeps its own width as the target, so the loop does not run,
        // result is 1 and the image is never upscaled.
        if (maxPhotoWidth > width) maxPhotoWidth = width;

        // A width of 1 or less, including the -1 BitmapFactory reports when it cannot decode the
        // file, returns here. The view already shows the URI and photoBytes keeps its earlier
        // value.
        if (maxPhotoWidth <= 1) return;

        while (width / 2 > maxPhotoWidth) {
            scale *= 2;
            width = width / 2;
            height = height / 2;
        }

        float result = (float)maxPhotoWidth / (float)width;

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = scale;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(photoUri.getPath(), options);

        // Create matrix for the manipulation
        Matrix matrix = new Matrix();
        matrix.postScale(result, result);

        // The filter flag set to true applies the matrix scale with bilinear filtering.
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                scaledBitmap.getHeight(), matrix, true);

        photoView.setImageBitmap(scaledBitmap);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80; this byte array, not the cropped file, is what submitQuiz uploads.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        photoBytes = stream.toByteArray();

    }

    /**
     * A non-null URI skips the gallery and goes straight to cropping. onClick passes null, so the
     * gallery intent from MediaStoreUtils is launched with code 8000, or a message is shown when
     * no app can handle it.
     */
    private void pickPhoto(Uri startUri) {
        if (startUri != null) {
            startCrop(startUri);
        } else {
            Intent intent = MediaStoreUtils.getPickImageIntent(this);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 8000);
            } else {
                Util.showMessageDialog(this, null, getString(R.string.cropper_not_found),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Util.closeMessageDialog();
                            }
                        });
            }
        }
    }
    /**
     * When true, the external crop intent asks for a 1:1 aspect with aspectX and aspectY of 1, and
     * the internal builder gets the extra call a(1, 1).
     */
    private boolean fixedAspect = true;

    /**
     * Single entry point into cropping, used both by the gallery result and by pickPhoto.
     */
    private void startCrop(Uri startUri) {
        launchCropper(startUri);
    }

    /**
     * Picks the cropper from the internal_photo_editor preference, which defaults to false. False
     * sends the image to an external app through the CROP intent, whose result returns as code
     * 7000. True opens the bundled crop library, whose result returns under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void launchCropper(Uri startUri) {
        boolean useExternalCrop = !Util.getPreferenceBool(this, "internal_photo_editor", false);
        if (!useExternalCrop) {
            try {
                try {
                    // Falls back to the internal cache when creating the temp file in the external
                    // cache throws.
                    cropFile = File.createTempFile("crop", ".png", getExternalCacheDir());
                } catch (IOException e) {
                    cropFile = File.createTempFile("crop", ".png", getCacheDir());
                }
                Uri outputFileUri = Uri.fromFile(cropFile);
                cropFile.delete();
                CropImage.ActivityBuilder cropActivity = CropImage.activity(startUri)
                        .b(false)
                        .a(false)
                        .c(false)
                        .a(0.0F);

                if (fixedAspect)
                    cropActivity.a(1, 1);
                cropActivity.a(this);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Error Launching Cropper", Toast.LENGTH_SHORT).show();
            }
        } else {
            // External crop app
            Intent intent = new Intent("com.android.camera.action.CROP");
            // The URI grants let the crop app read the source and write the output it is given.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(startUri, "image/*");
            intent.putExtra("crop", "true");
            if (fixedAspect) {
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
            }
            intent.putExtra("scale", "true");
            // The output goes to a fresh temp file; createCropFileUri also stores it in cropFile,
            // which onActivityResult reads on code 7000.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropFileUri());
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

            // A null result means no installed app answers the CROP action.
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivityForResult(intent, 7000);
                } catch (Exception e) {
                    // If the launch still throws, the message points the user toward the internal
                    // editor.
                    Util.showMessageDialog(this, null, getString(R.string.msg_use_internal_editor),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Util.closeMessageDialog();
                                }
                            });
                }
            } else {
                Util.showMessageDialog(this, null, getString(R.string.cropper_not_found),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Util.closeMessageDialog();
                            }
                        });
            }
        }
    }
    /**
     * Creates a temp .png in the external cache, falling back to the internal cache, records it in
     * cropFile and returns its file URI. If both attempts throw, it returns null and cropFile
     * keeps its earlier value.
     */
    private Uri createCropFileUri() {
        try {
            try {
                cropFile = File.createTempFile("crop", ".png", getExternalCacheDir());
            } catch (IOException e) {
                cropFile = File.createTempFile("crop", ".png", getCacheDir());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Uri outputFileUri = Uri.fromFile(cropFile);
        return outputFileUri;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Appends to idolList without clearing it. Of the idols sharing the account's most-idol group,
     * the last one is taken out, the rest are sorted, and that idol is put first.
     */
    public void loadIdolList(final Context context) {
        ApiResources.getIdols(this, new RobustListener(this) {
            @Override
            public void onSuccess (JSONObject response) {

                Gson gson = IdolGson.createGson();

                if (response.optBoolean("success")) {

                    IdolModel bias = null;

                    try {
                        JSONArray array = response
                                .getJSONArray("objects");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            IdolModel model = gson.fromJson(object.toString(),IdolModel.class);
                            model.setLocalizedName(context);
                            // An idol counts as the bias only when the account has a most idol and
                            // the two share a group id.
                            if(account.getMost() != null && model.getGroup_id() == account.getMost().getGroup_id()) {
                                if (bias != null) {
                                    idolList.add(bias);
                                }
                                bias = model;
                            }
                            else {
                                idolList.add(model);
                            }
                        }
                        // Sorts with String.compareTo on getName, so the order is case-sensitive
                        // and follows UTF-16 code units rather than locale rules.
                        Collections.sort(idolList, new Comparator<IdolModel>() {
                            @Override
                            public int compare(IdolModel lIdol, IdolModel rIdol) {
                                return compareByName(lIdol, rIdol);
                            }

                            public int compareByName(final IdolModel lIdol, final IdolModel rIdol) {
                                return lIdol.getName().compareTo(rIdol.getName());
                            }
                        });
                        // The bias stays at the top unless it is of type "B"
                        if(account.getMost() != null && !account.getMost().getType().equalsIgnoreCase("B") && bias != null) {
                            idolList.add(0, bias);
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // A false success flag shows the server's message as a toast and leaves
                    // idolList as it was.
                    String msg = ErrorControl.getErrorMessage(context, response);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }

            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError volleyError, String errorMessage) {
                if(Util.isDebugMode()) {
                    showAlert(errorMessage);
                }
            }
        });
    }

    @Override
    public void onItemClickCallback() {
        // Reads the choice from static getters on QuizIdolOptionDialogFragment, so it relies on
        // the dialog having recorded a selection before calling back.
        idolNameView.setText(QuizIdolOptionDialogFragment.getSelectedIdolName());
        idolId = QuizIdolOptionDialogFragment.getSelectedIdolId();
    }

    public void showIdolOptions(){

        // Passes the shared idolList, whose contents depend on whether loadIdolList has finished.
        QuizIdolOptionDialogFragment.getInstance(idolList).show(this.getSupportFragmentManager(), "idol_option");

    }

    /**
     * Builds a dimmed, centered, cancelable dialog from the dialog_idol layout with its favorite
     * view hidden. It lists the numbers 1 to 4; a tap writes the number to answerText and
     * answerNumber, then dismisses the dialog.
     */
    public void showAnswerDialog(Context context){
        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar );
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount=0.7f;
        params.gravity = Gravity.CENTER;
        this.dialog.getWindow().setAttributes(params);
        this.dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.dialog.setContentView(R.layout.dialog_idol);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        this.dialog.findViewById(R.id.favorite).setVisibility(View.GONE);
        TextView titleView = (TextView) this.dialog.findViewById(com.kakao.auth.R.id.title);
        titleView.setText(getString(R.string.quiz_write_answer));

        ListView lv = (ListView) this.dialog.findViewById(R.id.listView);
        final ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getApplicationContext(),
                R.layout.language_item);

        // i runs from 1 to 4, one entry for each choice field.
        for(int i = 1 ; i < 5 ; i++) {
            adapter.add(i);
        }

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!adapter.isEmpty()) {
                    answerText.setText(adapter.getItem(position).toString());
                    // Parsing the item's text gives back the stored integer, so position 2 yields
                    // answer 3.
                    answerNumber = Integer.parseInt(adapter.getItem(position).toString());
                    if(dialog != null && dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch(Exception e) {

                        }
                    }
                }
            }
        });

        // Any exception from setting the background or showing the dialog is caught and ignored.
        try {
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            this.dialog.show();
        } catch(Exception e) {

        }
    }
    /**
     * Uses the same dialog setup as showAnswerDialog but lists three labels from high to low; here
     * the background and show calls are not wrapped in a try.
     */
    public void showDifficultyDialog(Context context){
        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar );
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount=0.7f;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        this.dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.dialog.setContentView(R.layout.dialog_idol);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        this.dialog.findViewById(R.id.favorite).setVisibility(View.GONE);
        TextView titleView = (TextView) this.dialog.findViewById(com.kakao.auth.R.id.title);
        titleView.setText(getString(R.string.quiz_write_difficulty));

        ListView lv = (ListView) this.dialog.findViewById(R.id.listView);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.language_item);

        adapter.add(getString(R.string.quiz_write_difficulty_high));
        adapter.add(getString(R.string.quiz_write_difficulty_mid));
        adapter.add(getString(R.string.quiz_write_difficulty_low));

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!adapter.isEmpty()) {
                    difficultyText.setText(adapter.getItem(position).toString());

                    // List order is high, mid, low; difficulty value is 3, 2, 1
                    if(position == 0){
                        difficulty = 3;
                    }else if(position == 1){
                        difficulty = 2;
                    }else{
                        difficulty = 1;
                    }
                    dialog.dismiss();
                }
            }
        });

        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.show();
    }
}
