/*
 * Lets the user write a new post for an idol or edit an existing one, with optional text, one
 * image and one link preview. Typed or prefilled text is scanned for a URL; a background thread
 * fetches link data and hands it to LinkHandler, which shows the preview card and downloads its
 * image. Picked, shared or passed-in images are either kept as raw GIF bytes or sent through a
 * cropper, and their bytes end up in imageBytes. A new post is sent by uploadArticle after an
 * optional SHA-256 check through checkHash, which may swap the bytes for a stored URL; an edit
 * goes through updateArticle instead. UI callbacks, worker threads and network callbacks share the
 * fields imageKey, imageBytes, cdnImageUrl, linkData and linkImageBase64, and a disabled
 * writeButton blocks a second submit until a failure path enables it again.
 */
package net.ib.mn.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.gson.Gson;
import com.idol.app.IdolApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.ProgressDialogFragment;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.LinkDataModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.MediaStoreUtils;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteArticleActivity extends BaseActivity implements View.OnClickListener {
    private IdolAccount account;
    private IdolModel idol;
    private EditText contentEdit;
    private ImageButton photoUploadButton;
    private Button writeButton;
    private GifImageView photoView;
    private LinearLayout showSelectLayout;
    private TextView showLabel;
    private ImageView showIcon;
    private ArticleModel article;
    private LinearLayout selectIdolLayout;
    private TextView idolName;
    private ImageView idolImage;
    private TextView idolLabel;
    private Dialog idolDialog;
    private Dialog optionDialog;
    /**
     * Empty means no image is attached. Edit mode sets it to a non-empty value when the article
     * already has an image, so the empty-content checks in hasContent and
     * unregisterCurrentActivity pass with no text.
     */
    private String imageKey = "";
    /**
     * Bytes to upload. They are set by a GIF load, by applyPickedImage after cropping, or by
     * resizeLinkImage for a link image. The preview delete button clears them, and so does a
     * checkHash reply saying the server already has the same image.
     */
    private byte[] imageBytes;
    /**
     * Image URL returned by checkHash when the server already holds an image with the same SHA-256
     * hash. It is sent in place of imageBytes and reset to null before each new hash check.
     */
    private String cdnImageUrl;
    /**
     * Toggled by the options menu item and sent as "Y" or "N" with a new post.
     */
    private boolean managerNotice = false;
    /**
     * Sent as scope "private" or "public". The visibility dialog sets it, and it is forced back to
     * false when the chosen idol is not the account's most idol.
     */
    private boolean isPrivate = false;
    private FrameLayout previewLayout;
    private TextView previewTitle;
    private TextView previewDescription;
    private TextView previewHost;
    private ImageView previewImage;
    private Button previewDeleteButton;
    private LinkDataModel linkData;
    private Thread linkThread = null;
    private ImageLoader imageLoader;
    /**
     * Has three states that the submit path reads. "" means a link image may still be coming, null
     * means no link image will come, and a non-empty string means resizeLinkImage has finished and
     * imageBytes holds the link image.
     */
    private String linkImageBase64 = "";
    private ProgressBar progressBar;
    /**
     * The path is saved in onSaveInstanceState, so a crop result that arrives after the activity
     * is recreated can still find the file.
     */
    private File tempFile; // 카메라앱과 연동시 사용하는 파일
    /**
     * True only when an ArticleModel was passed under "extra_article". It routes the write button
     * to unregisterCurrentActivity instead of submitNewArticle.
     */
    private boolean isEditMode = false;
    private LinearLayout imageOptionLayout;
    private ImageView imageOptionIcon;
    private TextView imageOptionLabel;
    /**
     * Read by launchCropper to ask for a square crop. It survives recreation through the saved
     * instance state.
     */
    private boolean isSquareImage = true;
    /**
     * Set by launchCropper before cropping. If the crop comes back with these same dimensions,
     * applyPickedImage re-reads the original bytes from this URI instead of re-encoding.
     */
    private Uri sourceUri = null;
    /**
     * Bounds of the original image decoded by launchCropper. applyPickedImage compares them with
     * the cropped file to decide whether to downscale.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Static, with only a weak reference to the activity, so a link fetch that finishes late does
     * not keep a destroyed activity alive. The no-argument Handler is bound to the looper of the
     * thread that builds the activity's fields, so handleMessage runs on that thread and may touch
     * views.
     */
    private static class LinkHandler extends Handler {
        private final WeakReference<WriteArticleActivity> activityRef;

        public LinkHandler(WriteArticleActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(final Message msg) {
            // If the activity has already been collected, the link data in the message is simply
            // dropped.
            WriteArticleActivity activity = activityRef.get();
            if (activity != null) {
                activity.showLinkPreview(msg);
            }

        }
    }

    private final LinkHandler linkHandler = new LinkHandler(this);

    /**
     * Same weak-reference pattern as LinkHandler. The submit wait thread uses it to report, on the
     * handler's thread, that the link image never became ready.
     */
    private static class FailHandler extends Handler {
        private final WeakReference<WriteArticleActivity> activityRef;

        public FailHandler(WriteArticleActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(final Message msg) {
            WriteArticleActivity activity = activityRef.get();
            if (activity != null) {
                activity.showUploadError(msg);
            }

        }
    }

    private final FailHandler failHandler = new FailHandler(this);

    /**
     * onCreate reads "idol" back with getSerializableExtra and dereferences it without a null
     * check, so callers must pass a non-null idol.
     */
    public static Intent createIntent(Context context, IdolModel idol) {
        Intent intent = new Intent(context, WriteArticleActivity.class);
        intent.putExtra("idol", idol);
        return intent;
    }

    /**
     * The text is put into the editor, and onCreate looks for a URL in it directly, because
     * setText there runs before the TextWatcher is attached.
     */
    public static Intent createIntentWithText(Context context, IdolModel idol, String text) {
        Intent intent = new Intent(context, WriteArticleActivity.class);
        intent.putExtra("idol", idol);
        intent.putExtra("text", text);
        return intent;
    }

    /**
     * The URI travels as a string and is parsed back in onCreate, where handleImageUri loads it.
     * imageUri must be non-null because toString is called on it.
     */
    public static Intent createIntentWithUri(Context context, IdolModel idol, Uri imageUri) {
        Intent intent = new Intent(context, WriteArticleActivity.class);
        intent.putExtra("idol", idol);
        intent.putExtra("uri", imageUri.toString());
        return intent;
    }

    /**
     * Handles the message from a link-fetch thread, sent with the LinkDataModel in msg.obj. It
     * fills the preview card and, when an image URL exists, starts the download whose result feeds
     * the submit path.
     */
    private void showLinkPreview(Message msg) {
        linkData = (LinkDataModel) msg.obj;
        previewLayout.setVisibility(View.VISIBLE);
        previewDescription.setVisibility(View.VISIBLE);
        previewTitle.setText(linkData.getTitle());

        // A missing or blank description hides its view, and the title may then use two lines.
        if (linkData.getDescription() == null || linkData.getDescription().trim().equals("")) {
            previewDescription.setVisibility(View.GONE);
            previewTitle.setMaxLines(2);
        } else {
            previewDescription.setText(linkData.getDescription());
        }
        previewHost.setText(linkData.getHost());

        // Both fetch threads post only when getImageUrl() is non-null, so equals can be called
        // here without a null check.
        String imageUrl = linkData.getImageUrl();
        Util.log("imageUrl: " + imageUrl);
        // Only a non-empty image URL starts a download. Each completion callback below hides the
        // progress bar again. Without one, null lets a submit post the link at once.
        if (imageUrl.equals("")) {
            linkImageBase64 = null;
        } else {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            // The image is requested twice. displayImage paints previewImage, and loadImage
            // delivers a Bitmap that resizeLinkImage re-encodes for upload.
            ImageViewAware imageAware = new ImageViewAware(previewImage, false);
            imageLoader.displayImage(imageUrl, imageAware);
            imageLoader.loadImage(imageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    linkImageBase64 = null;
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // resizeLinkImage sets imageBytes and a non-empty linkImageBase64, which lets
                    // a submit waiting in submitNewArticle's polling thread go ahead.
                    resizeLinkImage(loadedImage);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    linkImageBase64 = null;
                }
            });
        }
    }

    /**
     * Reached through FailHandler when the link image was not ready in time. It closes the
     * "upload" progress dialog and enables writeButton again so the user can retry.
     */
    private void showUploadError(Message msg) {
        ProgressDialogFragment.dismissByTag(this, "upload");
        Toast.makeText(this, R.string.error_abnormal_default, Toast.LENGTH_SHORT).show();
        writeButton.setEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // tempFile is only set after a crop launch, so its path is stored only when one exists.
        if (tempFile != null) {
            outState.putString("tempFilePath", tempFile.getPath());
        }
        outState.putBoolean("isSquareImage", isSquareImage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the crop target file and the aspect choice before the views are built, so the
        // label set below matches the restored value.
        if (savedInstanceState != null) {
            String tempFilePath = savedInstanceState.getString("tempFilePath");
            if (tempFilePath != null) {
                tempFile = new File(savedInstanceState.getString("tempFilePath"));
            }
            isSquareImage = savedInstanceState.getBoolean("isSquareImage");
        }
        setContentView(R.layout.activity_write_article);
        showLabel = (TextView) findViewById(R.id.tvShow);
        showIcon = (ImageView) findViewById(R.id.ivShow);
        contentEdit = (EditText) findViewById(R.id.content);
        photoUploadButton = (ImageButton) findViewById(R.id.btn_photo_upload);
        writeButton = (Button) findViewById(R.id.btn_write);
        photoView = (GifImageView) findViewById(R.id.photo);
        showSelectLayout = (LinearLayout) findViewById(R.id.select_show);
        previewLayout = (FrameLayout) findViewById(R.id.fl_preview_info);
        previewTitle = (TextView) findViewById(R.id.tv_preview_title);
        previewDescription = (TextView) findViewById(R.id.tv_preview_description);

        previewHost = (TextView) findViewById(R.id.tv_preview_host);
        previewImage = (ImageView) findViewById(R.id.img_preview_photo);
        previewDeleteButton = (Button) findViewById(R.id.btn_preview_del);

        selectIdolLayout = (LinearLayout)findViewById(R.id.select_idol);
        idolImage = (ImageView) findViewById(R.id.ivIdol);
        idolName = (TextView) findViewById(R.id.tvIdol);
        idolLabel = (TextView) findViewById(R.id.idol_label);


        // getSupportActionBar is assumed non-null here; the activity theme must provide an action
        // bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_write);

        idol = (IdolModel) getIntent().getSerializableExtra("idol");

        writeButton.setOnClickListener(this);
        photoUploadButton.setOnClickListener(this);
        showSelectLayout.setOnClickListener(this);
        previewDeleteButton.setOnClickListener(this);
        selectIdolLayout.setOnClickListener(this);

        imageOptionLayout = (LinearLayout) findViewById(R.id.select_image_option);
        imageOptionLayout.setOnClickListener(this);
        imageOptionIcon = (ImageView) findViewById(R.id.ivOption);
        imageOptionLabel = (TextView) findViewById(R.id.tvOption);

        // Every later use null-checks progressBar, because this lookup may find no view in this
        // layout.
        progressBar = (ProgressBar) findViewById(com.kakao.friends.R.id.progress_bar);

        imageLoader = IdolApplication.getInstance(this).getGlobalImageLoader();

        // Limits the editor to 1000 characters; the LengthFilter drops input past that.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(1000);
        contentEdit.setFilters(filters);

        if (isSquareImage) {
            imageOptionLabel.setText(R.string.label_image_option_square);
            imageOptionIcon.setImageResource(R.drawable.icon_photoratio_square);
        } else {
            imageOptionLabel.setText(R.string.label_image_option_free);
            imageOptionIcon.setImageResource(R.drawable.icon_photoratio_free);
        }

        idolLabel.setText(getString(R.string.stats_idol) + " : ");

        // A "text" extra prefills the editor and shows the idol selector with the default idol.
        // The URL check is repeated here because the TextWatcher below is not yet attached when
        // setText runs.
        String text = getIntent().getStringExtra("text");
        if (text != null) {
            contentEdit.setText(getIntent().getStringExtra("text"));
            // 기본 아이돌 표시하기
            selectIdolLayout.setVisibility(View.VISIBLE);
            idol.setLocalizedName(this);
            idolName.setText(idol.getName());

            // A preview is fetched only when neither a preview card nor a photo is showing, so a
            // post never carries both.
            if (previewLayout.getVisibility() == View.GONE && photoView.getVisibility() == View.GONE) {
                final String containedUrl = Util.extractUrl(text);
                if (!containedUrl.equals("")) {
                    Util.log("afterTextChanged containedUrl " + containedUrl);
                    // Fetching runs off the main thread. Only a result with non-null link data and
                    // image URL reaches LinkHandler; any exception is logged and the post goes on
                    // without a preview.
                    linkThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LinkDataModel linkData = Util.fetchLinkData(containedUrl);
                                if (linkData != null && linkData.getImageUrl() != null) {
                                    Message msg = linkHandler.obtainMessage();
                                    msg.what = 0;
                                    msg.obj = linkData;
                                    linkHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                Util.log("Exception");
                            }
                        }
                    });
                    linkThread.start();
                }
            }
        }

        // A "uri" extra, from createIntentWithUri, shows the idol selector and loads that image at
        // once through handleImageUri.
        if (getIntent().getStringExtra("uri") != null) {
            // 기본 아이돌 표시하기
            selectIdolLayout.setVisibility(View.VISIBLE);
            idol.setLocalizedName(this);
            idolName.setText(idol.getName());

            Uri imageUri = Uri.parse(getIntent().getStringExtra("uri"));
            if (imageUri != null) {
                handleImageUri(imageUri);
            }
        }


        // Re-checks the whole text after every edit. While no preview or photo is showing and the
        // text holds a URL, each edit starts another fetch thread; once a preview or photo
        // appears, further URLs are ignored.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String dataText = contentEdit.getText().toString();

                if (previewLayout.getVisibility() == View.GONE && photoView.getVisibility() == View.GONE) {
                    final String containedUrl = Util.extractUrl(dataText);
                    if (!containedUrl.equals("")) {
                        Util.log("afterTextChanged containedUrl " + containedUrl);
                        linkThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LinkDataModel linkData = Util.fetchLinkData(containedUrl);
                                    if (linkData != null && linkData.getImageUrl() != null) {
                                        Message msg = linkHandler.obtainMessage();
                                        msg.what = 0;
                                        msg.obj = linkData;
                                        linkHandler.sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    Util.log("Exception");
                                }
                            }
                        });
                        linkThread.start();
                    }
                }

            }
        });


        // Edit mode에서만 존재. 그 외에 null
        article = (ArticleModel) getIntent().getSerializableExtra("extra_article");
        // Edit mode loads the article's text and visibility and hides the photo button, so an edit
        // cannot add or replace an image. An existing image is only displayed.
        if (article!=null) {
            isEditMode = true;
            actionBar.setTitle(R.string.title_edit);
            contentEdit.setText(article.getContent());
            photoUploadButton.setVisibility(View.GONE);
            selectIdolLayout.setVisibility(View.VISIBLE);
            if (article.getIsMostOnly()) {
                isPrivate = true;
                showLabel.setText(R.string.lable_show_private);
                showIcon.setImageResource(R.drawable.icon_contents_favorite);
            }
            if (article.getImageUrl()!=null &&
                     article.getImageUrl().length() > 0) {
                photoView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(article.getImageUrl(), photoView);
                // Any non-empty imageKey makes the empty-content check pass when the article has
                // an image but no text.
                imageKey = "dummy";
                imageOptionLayout.setVisibility(View.GONE);
            }
        }

        account = IdolAccount.getAccount(this);
        // The visibility selector is shown only when the idol being posted to has the same
        // resource URI as the account's most idol. In every other case posts stay public.
        if (account.getMost() != null) {
            if (account.getMost().getResourceUri().equals(idol.getResourceUri())) {
                showSelectLayout.setVisibility(View.VISIBLE);
            } else {
                showSelectLayout.setVisibility(View.GONE);
            }
        } else {
            showSelectLayout.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An image shared in through EXTRA_STREAM is cropped only after user info is fetched.
            // If the fetch fails or no user info comes back, a toast is shown and the screen
            // closes.
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                account.fetchUserInfo(this, new IdolAccount.FetchUserInfoListener() {
                    @Override
                    public void onSuccess() {
                        Util.closeProgress();
                        if (!account.hasUserInfo()) {
                            Toast.makeText(WriteArticleActivity.this, getString(R.string.msg_error_ok),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Intent intent = getIntent();
                            // The cropper runs only when the intent carries an action, and it
                            // re-reads EXTRA_STREAM from getIntent inside the callback.
                            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                                Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                launchCropper(uri);
                            }
                        }
                    }

                    @Override
                    public void onFailure(VolleyError error, String errorMessage) {
                        Util.closeProgress();
                        Toast.makeText(WriteArticleActivity.this, getString(R.string.msg_error_ok),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        // When the account state is not known, user info is fetched again with no listener before
        // the screen resumes.
        if(IdolAccount.getAccountIsAvailable()==null) {
            IdolAccount.getAccount(this).fetchUserInfo(this, null);
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The manager-notice item works as a checkbox. Its checked state, its icon and
        // managerNotice all flip together, and turning it on shows a guide toast.
        if (itemId == R.id.action_manager_notice) {
            if (!item.isChecked()) {
                item.setChecked(true);
                item.setIcon(R.drawable.btn_toggle_community_on);
                managerNotice = true;
                Toast.makeText(this, getString(R.string.msg_manager_notice_guide),
                        Toast.LENGTH_SHORT).show();
            } else {
                item.setChecked(false);
                item.setIcon(R.drawable.btn_toggle_community_off);
                managerNotice = false;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_write) {
            if (isEditMode) {
                unregisterCurrentActivity();
            } else {
                submitNewArticle();
            }
        } else if (id == R.id.btn_photo_upload) {
            // While a link preview is showing, the photo button only shows a hint, because the
            // link image already occupies imageBytes.
            if (previewLayout.getVisibility() == View.VISIBLE) {
                Toast.makeText(this, R.string.msg_link_image_guide,Toast.LENGTH_SHORT).show();
            } else {
                // A null URI makes handleImageUri open the system picker instead of loading a
                // file.
                handleImageUri((Uri)null);
            }

        } else if (id == R.id.select_show) {
            showVisibilityDialog(this);
        } else if (id == R.id.btn_preview_del) {
            // Resetting linkImageBase64 to "" and clearing linkData and imageBytes removes the
            // link entirely. Hiding the card lets the next text edit fetch a new preview.
            linkImageBase64 = "";
            linkData = null;
            imageBytes = null;
            previewLayout.setVisibility(View.GONE);
        } else if (id == R.id.select_idol) {
            showIdolSelectDialog(this);
        } else if (id == R.id.select_image_option) {
            showImageOptionDialog(this);
        }

    }

    /**
     * Submits an edit. Disabling writeButton inside the synchronized block lets only one submit
     * through; every failure path enables it again, and success closes the screen.
     */
    private void unregisterCurrentActivity() {
        synchronized (this) {
            if (!writeButton.isEnabled()) return;
            writeButton.setEnabled(false);
        }
        // Only imageKey and the text are checked, because edit mode cannot attach new image bytes.
        if (imageKey.equals("") && contentEdit.getText().toString().length() == 0) {
            Util.showAlertDialog(this, null, getString(R.string.msg_no_data), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.closeAlertDialog();
                    writeButton.setEnabled(true);
                }
            });
        } else {
            ProgressDialogFragment.showWithResource(this, "upload", R.string.wait_upload_article);
            String text = "";
            if (contentEdit.getText() != null) {
                text = Util.prepareArticleText(this, contentEdit.getText().toString());
            }

            // The article id is the last non-empty path segment of its resource URI. For example,
            // "/articles/123/" splits into "", "articles", "123" because split drops trailing
            // empty strings, giving "123".
            String articleId = article.getResourceUri();
            String[] articleIdArray = articleId.split("/");
            articleId = articleIdArray[articleIdArray.length-1];

            // Send linkData to server.
            String linkTitle = null;
            String linkUrl = null;
            String linkDescription = null;
            // Link fields stay null unless a preview was fetched during this edit, so an edit with
            // no preview sends no link data.
            if (linkData != null) {
                linkTitle = linkData.getTitle();
                linkDescription = linkData.getDescription();
                linkUrl = linkData.getUrl();
            }

            String scope = isPrivate ? "private" : "public";
            ApiResources.updateArticle(this, articleId, text, linkTitle, linkDescription, linkUrl,
                    scope, new RobustListener(this) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            ProgressDialogFragment.dismissByTag(WriteArticleActivity.this, "upload");
                            // On success, gcode 0 gives the plain message and gcode 1 formats the
                            // "provide" count into the heart message; any other gcode shows an
                            // empty message. A failure with gcode 2000 closes with RESULT_OK and
                            // no dialog, while other failures show the server's message and allow
                            // a retry.
                            if (response.optBoolean("success")) {
                                String msg = "";
                                int gcode = response.optInt("gcode");
                                if (gcode == 0) {
                                    msg = getString(R.string.response_v1_articles_ok);
                                } else if (gcode == 1) {
                                    int provide = response.optInt("provide");
                                    msg = String.format(
                                            getString(
                                                    R.string.response_v1_articles_ok_heart
                                            )
                                            , String.valueOf(provide)
                                    );
                                }
                                showResultDialog(msg);
                            } else {
                                if (response.optInt("gcode") == 2000) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    String msg = ErrorControl.getErrorMessage(
                                    WriteArticleActivity.this, response);
                                    Toast.makeText(WriteArticleActivity.this, msg,
                                    Toast.LENGTH_SHORT).show();
                                    writeButton.setEnabled(true);
                                }
                            }

                        }
                    }, new RobustErrorListener(this) {
                        @Override
                        public void onErrorResponse(VolleyError error, String resultResponse) {
                            ProgressDialogFragment.dismissByTag(WriteArticleActivity.this, "upload");
                            Toast.makeText(WriteArticleActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();

                            // Debug builds also show the raw error response.
                            if (Util.isDebug()) {
                                showAlert(resultResponse);
                            }
                            writeButton.setEnabled(true);
                        }
                    }
            );
        }
    }

    /**
     * Submits a new post by one of three routes. A visible preview card goes through
     * submitWithLinkPreview, possibly after waiting for its image. No image uploads at once. Image
     * bytes are first hash-checked against the server.
     */
    private void submitNewArticle() {
        synchronized (this) {
            if (!writeButton.isEnabled()) return;
            writeButton.setEnabled(false);
        }
        // hasContent fails only when there is no text, no imageKey and no imageBytes. The button
        // is enabled again only when the alert is closed.
        if (!hasContent()) {
            Util.showAlertDialog(this, null, getString(R.string.msg_no_data), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.closeAlertDialog();
                    WriteArticleActivity.this.writeButton.setEnabled(true);
                }
            });
        } else {
            ProgressDialogFragment.showWithResource(this, "upload", R.string.wait_upload_article);
            String text = "";
            if (contentEdit.getText() != null) {
                text = Util.prepareArticleText(this, contentEdit.getText().toString());
            }

            // Values are copied into final locals because the worker thread and network callbacks
            // below need them, and they fix the visibility and notice choices made at tap time.
            final String finalText = text;
            final String visibility = isPrivate ? "private" : "public";
            final String managerNoticeFlag = managerNotice ? "Y" : "N";

            if (previewLayout.getVisibility() == View.VISIBLE) {
                // Link image is still loading: wait up to three seconds for it
                if (linkImageBase64 != null && linkImageBase64.equals("")) {
                    // Polls once a second, up to three times. For example, if the image is ready
                    // after 1.5 s, the check at 1 s fails (i becomes 1) and the check at 2 s
                    // submits from this worker thread. If it is never ready, i reaches 3 and
                    // FailHandler reports the error on the handler's thread. An interruption sets
                    // e, which also sends the failure message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i = 0;
                            boolean e = false;

                            while(i < 3) {
                                try {
                                    Util.log("wait rawLinkImage: " + i);
                                    Thread.sleep(1000L);
                                    if (linkImageBase64 == null || linkImageBase64.equals("")) {
                                        ++i;
                                        continue;
                                    }
                                    submitWithLinkPreview(finalText, visibility, managerNoticeFlag);
                                    break;
                                } catch (InterruptedException ie) {
                                    e = true;
                                }
                            }

                            Util.log("wait: " + i + "   exception:" + e);
                            if (i == 3 || e) {
                                WriteArticleActivity.this.failHandler.sendEmptyMessage(0);
                            }
                        }
                    }).start();
                } else {
                    // Reached when linkImageBase64 is null, meaning no link image will come, or
                    // non-empty, meaning it is ready. Either way the post is sent at once.
                    submitWithLinkPreview(finalText, visibility, managerNoticeFlag);

                }
            } else {
                if (imageBytes == null) {
                    // 이미지가 없음
                    uploadArticle(finalText, imageKey, imageBytes, cdnImageUrl, visibility,
                            managerNoticeFlag,
                            null, null, null);
                } else {
                    // Clears any URL from an earlier attempt, so only a hash match from this check
                    // can replace the bytes.
                    cdnImageUrl = null;
                    try {
                        byte[] data = imageBytes;
                        // The SHA-256 digest of the bytes, in hex, is sent with the idol id. If
                        // the server answers exists "Y", its image_url is used and the bytes are
                        // dropped, so the upload carries only the URL.
                        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
                        String sha = Util.bytesToHex(hash);

                        final String finalText1 = finalText;
                        ApiResources.checkHash(this, sha, idol.getId(), new RobustListener(this) {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        if (response.optString("exists").equalsIgnoreCase("Y")) {
                                            cdnImageUrl = response.optString("image_url");
                                            imageBytes = null;
                                        }
                                        uploadArticle(finalText1, imageKey, imageBytes, cdnImageUrl,
                                                visibility, managerNoticeFlag,
                                                null, null, null);
                                    }
                                }
                                , new RobustErrorListener(this) {
                                    @Override
                                    public void onErrorResponse(VolleyError error, String resultResponse) {
                                        // If the hash check fails, the bytes are uploaded anyway,
                                        // so a failed check never blocks posting.
                                        uploadArticle(finalText1, imageKey, imageBytes, cdnImageUrl,
                                                visibility, managerNoticeFlag,
                                                null, null, null);
                                    }
                                });
                    } catch (NoSuchAlgorithmException e) {
                        // The upload also goes ahead with raw bytes when the runtime offers no
                        // SHA-256.
                        uploadArticle(finalText,  imageKey, imageBytes, cdnImageUrl, visibility,
                                managerNoticeFlag,
                                null, null, null);
                    }
                }
            }
        }
    }


    /**
     * Shows the success message in a dialog that cannot be cancelled, so the screen closes only
     * through confirm. Confirm returns RESULT_OK, plus the article's resource_uri when an article
     * was being edited.
     */
    private void showResultDialog(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        alert.setMessage(msg).setCancelable(false).setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent result = new Intent();
                        if (article != null) {
                            result.putExtra("resource_uri", article.getResourceUri());
                        }
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
        alert.show();
    }

    /**
     * A known URI is loaded at once. Otherwise the picker is started with request code 8000, which
     * onActivityResult sends back to loadImageFromUri; if no app can handle it, an alert says so.
     */
    private void handleImageUri(Uri uri) {
        if (uri != null) {
            loadImageFromUri(uri);
        } else {
            Intent intent = MediaStoreUtils.getPickImageIntent(this);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 8000);
            } else {
                Util.showAlertDialog(this, null, getString(R.string.cropper_not_found), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeAlertDialog();
                    }
                });
            }
        }
    }

    /**
     * Reads the whole image into memory before deciding how to handle it. Oversized files stop
     * with a toast, GIFs are kept as-is so their animation survives, and everything else,
     * including a failed read, goes to launchCropper.
     */
    private void loadImageFromUri(Uri uri) {
        byte[] imageData;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                read.write(chunk, 0, n);
            }
            in.close();
            int nBytes = read.size();

            // The limit is articleMaxSize in megabytes. For example, a value of 10 allows up to 10
            // × 1024 × 1024 = 10485760 bytes.
            if (1024*1024*ConfigModel.getInstance(this).articleMaxSize < nBytes) {
                Toast.makeText(this, R.string.file_size_exceeded, Toast.LENGTH_SHORT).show();
                return;
            }

            imageData = read.toByteArray();

            // Math.min keeps files shorter than six bytes from failing. A shorter copy never
            // equals either six-byte GIF signature, so such files go to the cropper.
            byte[] gifHeader = Arrays.copyOf(imageData, Math.min(6, imageData.length));
            byte[] gif87a = "GIF87a".getBytes();
            byte[] gif89a = "GIF89a".getBytes();

            // A GIF skips cropping and resizing. Its original bytes become imageBytes and are
            // shown in the GIF-capable photo view.
            if (Arrays.equals(gifHeader, gif87a) || Arrays.equals(gifHeader, gif89a)) {
                Util.log("FILE is GIF");
                imageBytes = imageData;
                photoView.setVisibility(View.VISIBLE);
                photoView.setBytes(imageData);
                photoView.a();
                return;
            }
        } catch (IOException ignored) {
        }

        launchCropper(uri);
    }

    /**
     * Creates the file the system crop app writes into. It tries the external cache first, then
     * the internal cache; if that also fails, it returns null, and launchCropper passes that null
     * as the "output" extra.
     */
    private Uri createTempImageUri() {
        try {
            try {
                tempFile = File.createTempFile("crop", ".png", getExternalCacheDir());
            } catch (IOException e) {
                // External cache may not be available
                tempFile = File.createTempFile("crop", ".png", getCacheDir());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(tempFile);
    }

    /**
     * Shows a cropped image and turns it into upload bytes. If the crop changed the dimensions
     * recorded by launchCropper, the file is downscaled and re-encoded as JPEG; if not, the
     * original bytes are copied unchanged from sourceUri.
     */
    private void applyPickedImage(final Uri uri) {
        if (photoView.getVisibility() == View.GONE) {
            photoView.setVisibility(View.VISIBLE);
        }
        // Stop a running GIF animation before showing the new image.
        if (photoView.b()) {
            photoView.setOnAnimationStop(new GifImageView.OnAnimationStop() {
                @Override
                public void onAnimationStop() {
                    photoView.post(new Runnable() {
                        @Override
                        public void run() {
                            photoView.setImageURI(uri);
                        }
                    });
                }
            });
            photoView.d();
        } else {
            // proceed as usual
            photoView.setImageURI(uri);
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();

        // get barebones info about the image to be loaded
        opts.inJustDecodeBounds = true;
        // uri.getPath() is used as a file path, so this needs a URI that points at a readable
        // local file, such as the temp file or a cropper's output.
        BitmapFactory.decodeFile(uri.getPath(), opts);

        // Raw height and width of image
        final int height = opts.outHeight;
        final int width = opts.outWidth;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Only scale if we need to
        Boolean shouldScale = false;

        if (imageWidth != width || imageHeight != height) {
            shouldScale = true;
        }

        Bitmap scaledBitmap;
        if (shouldScale) {
            int maxDim = 1500;
            int inSampleSize = 1;

            // Caps the target width at 1500 px and never upscales. If the file could not be
            // decoded, outWidth is not positive, maxDim ends up ≤ 1, and the method returns
            // without touching imageBytes.
            if (maxDim > width) {
                maxDim = width;
            }

            if (maxDim <= 1) {
                return;
            }

            int cacheWidth = width;
            int cacheHeight = height;
            // Finds the power-of-two sample size that keeps the width above maxDim, and the float
            // ratio then covers the rest. For example, a width of 4000 halves once to 2000
            // (inSampleSize 2) and stops because 1000 ≤ 1500; the ratio 1500/2000 = 0.75 gives
            // 1500 px wide.
            while (true) {
                if ((cacheWidth / 2) <= maxDim) {
                    break;
                }
                cacheWidth /= 2;
                cacheHeight /= 2;
                inSampleSize *= 2;
            }

            float ratioWidth = ((float) maxDim) / ((float) cacheWidth);

            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inSampleSize = inSampleSize; // 1, 2, 4, 8, ...
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            String desiredFilename = uri.getPath();
            Bitmap sourceBitMap = BitmapFactory.decodeFile(desiredFilename,
                    opts);
            Matrix m = new Matrix();
            m.postScale(ratioWidth, ratioWidth);
            scaledBitmap = Bitmap.createBitmap(sourceBitMap, 0, 0,
                    sourceBitMap.getWidth(), sourceBitMap.getHeight(), m, true);

            photoView.setImageBitmap(scaledBitmap);
            // A downscaled image is uploaded as JPEG at quality 80, whatever format the crop
            // produced.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

        } else {

            InputStream iStream;
            try {
                // Unchanged dimensions mean the original bytes are sent. If the stream cannot be
                // opened or read, the errors are only printed and imageBytes gets whatever was
                // read, possibly an empty array.
                iStream = this.getContentResolver().openInputStream(sourceUri);

                byte[] buffer = new byte[1024];
                int len = 0;

                while ((len = iStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        imageBytes = baos.toByteArray();
    }

    /**
     * Prepares a downloaded link image for upload using the same width cap and halving loop as
     * applyPickedImage. For example, a width of 3200 halves to 1600 (inSampleSize 2) and stops at
     * 800 ≤ 1500; the ratio 1500/1600 = 0.9375 gives 1500 px. A width of 800 gives sample 1 and
     * ratio 1.0.
     */
    private void resizeLinkImage(Bitmap linkImage) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;

        // Non-scaled dimensions of the image to be loaded
        final int width = linkImage.getWidth();
        final int height = linkImage.getHeight();
        // Maximum width of the resized image
        int maxDim = 1500;

        int inSampleSize = 1;

        if (maxDim > width) {
            maxDim = width;
        }

        int cacheWidth = width;
        int cacheHeight = height;
        while (true) {
            if ((cacheWidth / 2) <= maxDim) {
                break;
            }
            cacheWidth /= 2;
            cacheHeight /= 2;
            inSampleSize *= 2;
        }

        float ratioWidth = ((float) maxDim) / ((float) cacheWidth);

        opts.inJustDecodeBounds = false;
        opts.inDither = false;
        opts.inSampleSize = inSampleSize; // 1, 2, 4, 8, ...
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap scaledBitmap;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The Bitmap is first compressed to a JPEG byte array, because inSampleSize only takes
        // effect when decoding encoded data.
        linkImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] rawLinkImage = baos.toByteArray();
        Bitmap sampledImage = BitmapFactory.decodeByteArray(rawLinkImage, 0, rawLinkImage.length, opts);

        Matrix m = new Matrix();
        m.postScale(ratioWidth, ratioWidth);
        scaledBitmap = Bitmap.createBitmap(sampledImage, 0, 0,
                sampledImage.getWidth(), sampledImage.getHeight(), m, true);

        //byte[] 형태를 Base64로 인코딩
        ByteArrayOutputStream scaledBaos = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, scaledBaos);
        // The final JPEG goes both to imageBytes for upload and to linkImageBase64. Setting the
        // latter to a non-empty value is what releases the submit wait loop.
        imageBytes = scaledBaos.toByteArray();
        linkImageBase64 = Base64.encodeToString(scaledBaos.toByteArray(), Base64.DEFAULT);
        Util.log("resizeLinkImage getWidth:" + linkImage.getWidth() + "   inSampleSize:" + inSampleSize
                + "  rawLinkImage.length: " + linkImageBase64.length());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8000 is the picker started by handleImageUri, and the result goes through the GIF check
        // or the cropper. 7000 is the system crop launched by launchCropper, which wrote into
        // tempFile.
        if (requestCode == 8000 && resultCode == RESULT_OK) {
            // data is assumed non-null when the picker reports RESULT_OK.
            Uri uri = data.getData();
            loadImageFromUri(uri);
        } else if (requestCode == 7000 && resultCode == RESULT_OK) {
            if (tempFile != null) {
                applyPickedImage(Uri.fromFile(tempFile));
                // deleteOnExit only schedules the temp file for deletion when the process's VM
                // exits; the file stays on disk until then.
                tempFile.deleteOnExit();
            }
        } else if (requestCode == com.soundcloud.android.crop.Crop.REQUEST_CROP
                && resultCode == RESULT_OK) {
            // Results from the Crop library's request code go straight to applyPickedImage with
            // that library's output URI.
            applyPickedImage(com.soundcloud.android.crop.Crop.getOutput(data));
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.b();
                applyPickedImage(resultUri);
            } else if (resultCode == 204) {
                result.c();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The temp crop file is only marked for deletion at VM exit, not removed here.
        if (tempFile != null) {
            tempFile.deleteOnExit();
        }
        super.onDestroy();
    }

    private boolean hasContent() {
        // A post counts as empty only when it has no imageKey, no imageBytes and no text. For
        // example, a picked GIF with an empty editor still returns true.
        if (imageKey.equals("") && imageBytes == null) {
            if (contentEdit.getText() == null
                    || contentEdit.getText().toString().length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the dialog through showOptionDialog and then wires the two choices. Each choice sets
     * isPrivate, updates the label and icon, and closes the dialog; the isShowing guard ignores
     * taps on a dialog that is already closed.
     */
    public void showVisibilityDialog(Context context) {
        showOptionDialog(R.layout.dialog_show_option);

        TextView publicTextView = (TextView) optionDialog.findViewById(R.id.show_public);
        TextView privateTextView = (TextView) optionDialog.findViewById(R.id.show_private);

        publicTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionDialog != null && optionDialog.isShowing()) {
                    isPrivate = false;
                    showLabel.setText(R.string.lable_show_public);
                    showIcon.setImageResource(R.drawable.icon_contents_limit_public);
                    optionDialog.dismiss();
                }
            }
        });
        privateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionDialog != null && optionDialog.isShowing()) {
                    isPrivate = true;
                    showLabel.setText(R.string.lable_show_private);
                    showIcon.setImageResource(R.drawable.icon_contents_favorite);
                    optionDialog.dismiss();
                }
            }
        });

        optionDialog.show();
    }

    /**
     * The square or free choice is stored in isSquareImage. launchCropper reads it, so it only
     * affects images picked afterwards.
     */
    public void showImageOptionDialog(Context context) {
        showOptionDialog(R.layout.dialog_image_option);

        TextView squareTextView = (TextView) optionDialog.findViewById(R.id.option_square);
        TextView freeTextView = (TextView) optionDialog.findViewById(R.id.option_free);

        squareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionDialog != null && optionDialog.isShowing()) {
                    isSquareImage = true;
                    imageOptionLabel.setText(R.string.label_image_option_square);
                    imageOptionIcon.setImageResource(R.drawable.icon_photoratio_square);
                    optionDialog.dismiss();
                }
            }
        });
        freeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionDialog != null && optionDialog.isShowing()) {
                    isSquareImage = false;
                    imageOptionLabel.setText(R.string.label_image_option_free);
                    imageOptionIcon.setImageResource(R.drawable.icon_photoratio_free);
                    optionDialog.dismiss();
                }
            }
        });

        optionDialog.show();
    }

    /**
     * Builds a fresh centered, half-dimmed dialog from layoutResId only when none is showing. It
     * cannot be cancelled by touch or the back key, so the layout's choices or its btn_cancel,
     * which every layout passed in must contain, are the only ways to close it.
     */
    private void showOptionDialog(int layoutResId) {
        if (optionDialog == null || !optionDialog.isShowing()) {
            optionDialog = new Dialog(this,
                    android.R.style.Theme_Translucent_NoTitleBar);
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 0.5f;
            lpWindow.gravity = Gravity.CENTER;
            optionDialog.getWindow().setAttributes(lpWindow);
            optionDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            optionDialog.setContentView(layoutResId);
            optionDialog.setCanceledOnTouchOutside(false);
            optionDialog.setCancelable(false);

            Button cancelButton = (Button) optionDialog
                    .findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (optionDialog != null && optionDialog.isShowing()) {
                        optionDialog.dismiss();
                    }
                }
            });

            optionDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Sends a new post with the link's title, description and URL, using the same hash check as
     * submitNewArticle for the link image bytes. It may run on the wait loop's worker thread. It
     * does nothing unless the preview card is showing and linkData is set.
     */
    private void submitWithLinkPreview(final String finalText, final String visibility, final String managerNoticeFlag) {

        if (previewLayout.getVisibility() == View.VISIBLE && linkData != null) {
            if (imageBytes == null) {
                // A link post always sends a null imageKey, hiding the field of the same name; the
                // image travels as bytes or as cdnImageUrl.
                String imageKey = null;
                uploadArticle(
                        finalText, imageKey, imageBytes, cdnImageUrl, visibility, managerNoticeFlag,
                        linkData.getTitle(), linkData.getDescription(), linkData.getUrl()
                );
            } else {
                cdnImageUrl = null;
                try {
                    byte[] data = imageBytes;
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
                    String sha = Util.bytesToHex(hash);

                    final String finalText1 = finalText;
                    ApiResources.checkHash(this, sha, idol.getId(), new RobustListener(this) {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // A hash match replaces the link image bytes with the server's
                                    // stored URL, exactly as in the plain image path.
                                    if (response.optString("exists").equalsIgnoreCase("Y")) {
                                        cdnImageUrl = response.optString("image_url");
                                        imageBytes = null;
                                    }
                                    String imageKey = null;
                                    uploadArticle(finalText1, imageKey, imageBytes, cdnImageUrl,
                                            visibility, managerNoticeFlag,
                                            linkData.getTitle(), linkData.getDescription(), linkData.getUrl());
                                }
                            }
                            , new RobustErrorListener(this) {
                                @Override
                                public void onErrorResponse(VolleyError error, String resultResponse) {
                                    String imageKey = null;
                                    uploadArticle(finalText1, imageKey, imageBytes, cdnImageUrl,
                                            visibility, managerNoticeFlag,
                                            linkData.getTitle(), linkData.getDescription(), linkData.getUrl());
                                }
                            });
                } catch (NoSuchAlgorithmException e) {
                    String imageKey = null;
                    uploadArticle(finalText, imageKey, imageBytes, cdnImageUrl, visibility,
                            managerNoticeFlag,
                            linkData.getTitle(), linkData.getDescription(), linkData.getUrl());
                }
            }
            Util.log("cdnImageUrl=" + cdnImageUrl);
        }
    }

    private void launchCropper(Uri uri) {
        // Records the original image's path, URI and bounds before cropping, so applyPickedImage
        // can tell whether the crop changed anything. The "internal_photo_editor" preference
        // chooses the in-app CropImage flow, whose result is handled under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, or the system crop intent.
        boolean useInternalPhotoEditor = Util.getPreferenceBool(this, "internal_photo_editor", false);

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        // Only the bounds are decoded. If the real path cannot be read, outWidth and outHeight
        // keep the decoder's failure values, which then differ from any successful crop and force
        // re-encoding.
        BitmapFactory.decodeFile(Util.getRealPathFromUri(this, uri), bmpFactoryOptions);

        sourceUri = uri;
        imageWidth = bmpFactoryOptions.outWidth;
        imageHeight = bmpFactoryOptions.outHeight;

        if (useInternalPhotoEditor) {
            try {
                try {
                    tempFile = File.createTempFile("crop", ".png", getExternalCacheDir());
                } catch (IOException e) {
                    // External cache may not be available
                    tempFile = File.createTempFile("crop", ".png", getCacheDir());
                }

                Uri fileUri = Uri.fromFile(tempFile);

                CropImage.ActivityBuilder cropBuilder = CropImage.activity(uri)
                        .b(false).a(false).c(false).a(0.0F);

                if (isSquareImage) {
                    cropBuilder.a(1, 1);
                }
                cropBuilder.a(this);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while preparing the in-app cropper only shows a toast; no image is
                // attached.
                Toast.makeText(this, "Error Launching Cropper", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The system crop intent writes a PNG into a new temp file and returns under request
            // code 7000. aspectX and aspectY of 1 are added only when a square crop was chosen.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            if (isSquareImage) {
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
            }
            intent.putExtra("scale", "true");
            intent.putExtra("output", createTempImageUri());
            intent.putExtra("outputFormat", "PNG");
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    // Starting the crop app can still fail after it resolves, so the alert then
                    // points the user to the internal editor instead.
                    startActivityForResult(intent, 7000);
                } catch (Exception e) {
                    Util.showAlertDialog(this, null, getString(R.string.msg_use_internal_editor), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.closeAlertDialog();
                        }
                    });
                }
            } else {
                Util.showAlertDialog(this, null, getString(R.string.cropper_not_found), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeAlertDialog();
                    }
                });
            }
        }
    }

    /**
     * Opens a cancelable list of idols to post to. The list starts empty and fills when
     * getFavorites replies: the account's most idol first, then favorites with a different name,
     * all sorted by localized name. Picking one sets idol and updates the visibility selector.
     */
    public void showIdolSelectDialog(final Context context) {
        idolDialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        lpWindow.gravity = Gravity.CENTER;
        idolDialog.getWindow().setAttributes(lpWindow);
        idolDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        idolDialog.setContentView(R.layout.dialog_idol);
        idolDialog.setCanceledOnTouchOutside(true);
        idolDialog.setCancelable(true);

        ListView listView = (ListView)idolDialog.findViewById(R.id.listView);

        final ArrayAdapter<String> idolAdapter = new ArrayAdapter(getApplicationContext(), R.layout.language_item);

        final ArrayList<IdolModel> idolList = new ArrayList<>();
        ApiResources.getFavorites(this, null, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = IdolGson.createGson();
                if (response.optBoolean("success")) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("objects");
                        // account.getMost() is dereferenced here without a null check, so this
                        // list assumes the account has a most idol.
                        account.getMost().setLocalizedName(context);
                        idolList.add(account.getMost());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            IdolModel idol = gson.fromJson(jsonObject.get("idol").toString(), IdolModel.class);
                            idol.setLocalizedName(context);

                            // Duplicates are removed by localized name, not by resource URI, so
                            // two different idols with the same name would show only once.
                            if (!account.getMost().getName().equals(idol.getName())) {
                                idolList.add(idol);
                            }
                        }

                        // Sorting idolList itself, and then filling the adapter from it in that
                        // order, keeps each adapter position pointing at the same IdolModel that
                        // onItemClick reads by index.
                        Collections.sort(idolList, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareIdols((IdolModel)o1, (IdolModel)o2);
                            }
                            public int compareIdols(IdolModel o1, IdolModel o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        });
                        for (IdolModel i:idolList) {
                            idolAdapter.add(i.getName());
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    String msg = ErrorControl.getErrorMessage(context, response);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String resultResponse) {
                if (Util.isDebug()) {
                    showAlert(resultResponse);
                }
            }
        });
        // The adapter is attached before the favorites reply arrives; items added later appear
        // through ArrayAdapter's add.
        listView.setAdapter(idolAdapter);

        // Item Click Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Choosing an idol other than the most idol hides the visibility selector and
                // forces the post back to public, since only the most idol's posts may be private.
                if (!idolAdapter.isEmpty()) {
                    idolName.setText(idolAdapter.getItem(position).toString());
                    idol = idolList.get(position);
                    if (account.getMost().getResourceUri().equals(idol.getResourceUri())) {
                        showSelectLayout.setVisibility(View.VISIBLE);
                    } else {
                        showSelectLayout.setVisibility(View.GONE);
                        isPrivate = false;
                        showLabel.setText(R.string.lable_show_public);
                        showIcon.setImageResource(R.drawable.icon_contents_limit_public);
                    }

                    if (idolDialog != null && idolDialog.isShowing()){
                        try {
                            idolDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

        try {
            idolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            idolDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Sends a new post in one request, used by every new-post route. The parameters hide the
     * fields of the same names, so the values captured when the call was built are sent. On
     * success it shows the result dialog, or closes with RESULT_OK for gcode 2000; every failure
     * path closes the "upload" dialog and enables writeButton again.
     */
    private void uploadArticle(
            final String text, final String imageKey, final byte[] imageBytes,
            final String cdnImageUrl, final String visibility, final String managerNoticeFlag,
            final String linkTitle, final String linkDescription, final String linkUrl) {

        Util.log("cdnImageUrl=" + cdnImageUrl);
        // imageBytes and cdnImageUrl are passed side by side; after a hash match the bytes are
        // null and only the URL is sent.
        ApiResources.writeArticleWithImage(this, idol, text, imageKey, imageBytes,
                cdnImageUrl, visibility, managerNoticeFlag,
                linkTitle, linkDescription, linkUrl,
                new RobustListener(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        ProgressDialogFragment.dismissByTag(WriteArticleActivity.this, "upload");
                        if (response.optBoolean("success")) {
                            String msg = "";
                            int gcode = response.optInt("gcode");
                            if (gcode == 0) {
                                msg = getString(R.string.response_v1_articles_ok);
                            } else if (gcode == 1) {
                                int provide = response.optInt("provide");
                                msg = String.format(getString(R.string.response_v1_articles_ok_heart)
                                        , String.valueOf(provide));
                            }
                            showResultDialog(msg);
                        } else {
                            // A failure with gcode 2000 is treated like success for the caller:
                            // RESULT_OK is returned and the screen closes with no message.
                            if (response.optInt("gcode") == 2000) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                String msg = ErrorControl.getErrorMessage(WriteArticleActivity.this, response);
                                Toast.makeText(WriteArticleActivity.this, msg, Toast.LENGTH_SHORT).show();
                                writeButton.setEnabled(true);
                            }
                        }
                    }
                },
                new RobustErrorListener(WriteArticleActivity.this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String response) {
                        ProgressDialogFragment.dismissByTag(WriteArticleActivity.this, "upload");

                        Toast.makeText(WriteArticleActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        // Debug builds also show the raw error body to help diagnose a failed
                        // upload.
                        if (Util.isDebug()) {
                            showAlert(response);
                        }

                        writeButton.setEnabled(true);
                    }
                });
    }
}
