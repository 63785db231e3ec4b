/*
 * Lets the user turn the lock screen on or off, choose whether its clock shows, preview it, and
 * manage a row of background images. onCreate waits for layout to size square thumbnails. It then
 * rebuilds one thumbnail for each path returned by LockScreenManager.pruneMissingFiles. A picked
 * image goes through onActivityResult, which copies it with LockScreenManager and passes the
 * copy's path to addBackground. The use-lockscreen checkbox goes through enableLockScreen, which
 * reports the choice to the server, stores the "lockscreen" preference and starts or stops
 * LockScreenService. On M and later, missing overlay permission sends the user to the system
 * setting, and a granted return switches the lock screen on.
 */
package net.ib.mn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.android.volley.Response
import com.exodus.myloveidol.R
import com.felipecsl.gifimageview.library.GifImageView

import java.io.File
import java.util.Arrays

import net.ib.mn.account.IdolAccount
import net.ib.mn.remote.ApiResources
import net.ib.mn.utils.ApiCacheManager
import net.ib.mn.utils.LockScreenManager
import net.ib.mn.utils.LockScreenService
import net.ib.mn.utils.MediaStoreUtils
import net.ib.mn.utils.Util

class LockScreenSettingActivity : BaseActivity(), View.OnClickListener {
    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, LockScreenSettingActivity::class.java)
    }

    /**
     * Request code for the image picker; onActivityResult matches on it to tell a picked image
     * apart from a return from the overlay-permission screen.
     */
    private val PICK_IMAGE_REQUEST = 8000
    private val REQUEST_OVERLAY_PERMISSION = 999
    /**
     * Edge length in pixels of each square thumbnail. It stays 0 until the posted block in
     * onCreate measures the window, and addBackground sizes every view from it.
     */
    private var thumbSize = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is cleared here and again in onStop, so it is false both while this screen is
        // created and when it stops.
        BaseActivity.shouldCloseOnStop = false
        setContentView(R.layout.activity_lockscreen_setting)
        getSupportActionBar()!!.setTitle(R.string.setting_lockscreen)

        //기본적으로 잠금화면 시계 표시로 되어있음.
        if(!Util.hasPreference(this, "lockscreen_show_clock")){
            Util.setPreference(this, "lockscreen_show_clock", true)
        }
        // The progress dialog stays up until the posted block below has rebuilt the thumbnails.
        Util.showProgress(this)

        val btnPhotoUpload = findViewById<ImageView>(R.id.btn_photo_upload)

        // Posted so it runs after layout, when decorView.width is known.
        btnPhotoUpload.post {
            val padding = Util.convertDpToPixel(this, 10f).toInt()
            // Fits five thumbnails per row with 10dp gaps. On a 1080 px window at 3x density,
            // padding is 30, so width = (1080 - 60) / 5 - 30 = 174.
            val width = (window.decorView.width - padding * 2) / 5 - padding
            thumbSize = width

            val params = btnPhotoUpload.layoutParams
            params.width = width
            params.height = width
            btnPhotoUpload.layoutParams = params

            // Paths whose file is gone are removed in the loop by decrementing stop instead of
            // advancing i. The next path shifts into slot i, so it is not skipped.
            val imageLocations = LockScreenManager.pruneMissingFiles(this)
            var i = 0
            var stop = imageLocations.size
            while (i < stop) {
                // 이미지 URI 저장되어있는 값 이용
                val location = imageLocations[i]
                val file = File(location)
                if (!file.exists()) {
                    imageLocations.removeAt(i)
                    stop--
                    continue
                }
                //load thumbnail from local storage
                // Decode image (to check dimensions)
                val o = BitmapFactory.Options()
                // A bounds-only decode reads the size without allocating pixels. A file that
                // cannot be decoded leaves outWidth not positive and is skipped.
                o.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imageLocations[i], o)
                if (o.outWidth > 0) {
                    // Decode bitmap with inSampleSize set
                    o.inJustDecodeBounds = false
                    // Integer division, e.g. 1000 / 174 = 5. The decoded bitmap is not kept,
                    // because addBackground decodes the image again from the URI.
                    o.inSampleSize = o.outWidth / width
                    BitmapFactory.decodeFile(imageLocations[i], o)

                    val sourceUri = Uri.parse("file://"+imageLocations[i])
                    addBackground(sourceUri, imageLocations[i])
                }
                i++
            }
            // Runs even when no paths were stored, so the dialog opened above always closes once
            // layout has happened.
            Util.closeProgress()
        }

        btnPhotoUpload.setOnClickListener(this)

        // Only an account whose most has a type other than "B" can toggle the lock screen. With no
        // account or no most, the user gets a dialog pointing to FavoriteSettingActivity and the
        // box is forced off.
        findViewById<CheckBox>(R.id.btn_use_lockscreen).setOnCheckedChangeListener { v, checked ->
            if (IdolAccount.getAccount(this) != null && IdolAccount.getAccount(this).most != null && IdolAccount.getAccount(this).most.type != "B") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        if (checked) {
                            // Unchecking from inside the listener fires it again with false. That
                            // call reaches the else branch below, so enableLockScreen(false) runs
                            // twice.
                            findViewById<CheckBox>(R.id.btn_use_lockscreen).isChecked = false
                            enableLockScreen(false)

                            // Confirming opens the overlay-permission screen; the result is
                            // handled in onActivityResult under REQUEST_OVERLAY_PERMISSION.
                            Util.showConfirmDialog(this, null, getString(R.string.lockscreen_permission)
                            ) {
                                // go to overlay permission management
                                unregisterCurrentActivity()
                            }
                        } else {
                            enableLockScreen(false)
                        }
                        return@setOnCheckedChangeListener
                    }
                }
                enableLockScreen(checked)
                return@setOnCheckedChangeListener
            } else {
                Util.showConfirmCancelDialog(this, getString(R.string.setting_lockscreen),
                        getString(R.string.lockscreen_not_available),
                        View.OnClickListener {
                            Util.closeDialog()
                            // Drops the cached "favorites/self" entry before the favorites screen
                            // opens.
                            ApiCacheManager.getInstance().clear("favorites/self")
                            startActivity(FavoriteSettingActivity.createIntent(this))
                        },
                        View.OnClickListener {
                            Util.closeDialog()
                        })
                findViewById<CheckBox>(R.id.btn_use_lockscreen).isChecked = false
                enableLockScreen(false)
            }
        }
        // The saved state is set after the listener is attached. A stored true therefore fires the
        // listener, which reruns the account and permission checks and calls
        // enableLockScreen(true) on each open.
        findViewById<CheckBox>(R.id.btn_use_lockscreen).isChecked = Util.getPreferenceBool(this, "lockscreen", false)
        // The initial visibility follows the box; enableLockScreen updates it afterwards.
        findViewById<LinearLayout>(R.id.lockscreen_detail_wrapper).visibility =
                if (findViewById<CheckBox>(R.id.btn_use_lockscreen).isChecked)
                    View.VISIBLE
                else
                    View.GONE
        findViewById<RelativeLayout>(R.id.lockscreen_preview).setOnClickListener {
            val newIntent = Intent(this, LockScreenActivity::class.java)
            newIntent.putExtra("preview", true)
            startActivity(newIntent)
        }

        //잠금화면 시계 표시
        findViewById<CheckBox>(R.id.btn_show_clock).isChecked = Util.getPreferenceBool(this, "lockscreen_show_clock", true)
        // Stored right away, with no server call, unlike the lock screen toggle.
        findViewById<CheckBox>(R.id.btn_show_clock).setOnCheckedChangeListener { _, checked ->
            Util.setPreference(this, "lockscreen_show_clock", checked)
        }
    }

    override fun onStop() {
        BaseActivity.shouldCloseOnStop = false
        super.onStop()
    }

    /**
     * Applies the choice in three places. updateLockScreen reports it to the server, and both
     * callbacks are empty, so the outcome is ignored. It stores the "lockscreen" preference that
     * onCreate reads back, and it starts or stops LockScreenService. The listener above can call
     * it with false twice in a row.
     */
    fun enableLockScreen(enable: Boolean) {
        val account = IdolAccount.getAccount(this)
        ApiResources.updateLockScreen(this, account.getUserModel().id, enable, Response.Listener {

        }, Response.ErrorListener {

        })


        if (enable) {
            findViewById<LinearLayout>(R.id.lockscreen_detail_wrapper).visibility = View.VISIBLE
            Util.setPreference(this, "lockscreen", true)

            // From Android O, a service that runs in the foreground is started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, LockScreenService::class.java))
            } else {
                startService(Intent(this@LockScreenSettingActivity, LockScreenService::class.java))
            }
        } else {
            findViewById<LinearLayout>(R.id.lockscreen_detail_wrapper).visibility = View.GONE
            Util.setPreference(this, "lockscreen", false)
            stopService(Intent(this@LockScreenSettingActivity, LockScreenService::class.java))
            // Closes a lock screen that is already showing. finish is wrapped so that an exception
            // is only printed and setVisible(false) still runs.
            if (LockScreenActivity.getInstance() != null) {
                try {
                    LockScreenActivity.getInstance()!!.finish()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            LockScreenActivity.setVisible(false)
        }
    }

    /**
     * Opens the system overlay-permission screen for this package, only on M or later and only
     * while permission is missing; otherwise it does nothing.
     */
    fun unregisterCurrentActivity() {
        // if API 23 and can't draw overlays, show the permission request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY_PERMISSION)
            }
        }
    }

    override fun onClick(v: View?) {
        // Only btnPhotoUpload registers this listener, so v is not checked. resolveActivity
        // confirms that some app can handle the picker; if none can, a notice dialog is shown.
        val intent = MediaStoreUtils.createPickImage(this)

        val item = intent.resolveActivity(packageManager)
        if (item != null) {
            startActivityForResult(intent, PICK_IMAGE_REQUEST)
        } else {
            Util.showNoticeDialog(this, null, getString(R.string.cropper_not_found)
            ) {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            // 이미지를 하나 고른 경우
            val sourceUri = data?.data!!
            // The copy's path becomes the tag used to remove the entry later, while the thumbnail
            // is read from the picked source URI.
            val originalPath = LockScreenManager.copyToLockScreen(this, sourceUri)

            // An empty path means that the copy failed and nothing was saved.
            if (originalPath.isNotEmpty()) {
                addBackground(sourceUri, originalPath)
            }
        }else if(requestCode == REQUEST_OVERLAY_PERMISSION){
            // The result code is not used, so permission is checked again. Checking the box fires
            // the listener, which now passes the overlay check and calls enableLockScreen(true)
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                enableLockScreen(true)
                findViewById<CheckBox>(R.id.btn_use_lockscreen).isChecked = true
            }
        }
    }

    /**
     * Builds one removable thumbnail and appends it to lockscreen_backgrounds; tag is the stored
     * path handed to LockScreenManager.removeEntry. The whole file is read into memory. GIF data
     * is handed to the GifImageView as raw bytes, and any other image is decoded and downscaled to
     * thumbSize.
     */
    fun addBackground(srcUri: Uri, tag: String) {
        val image = GifImageView(this)
        image.setScaleType(ImageView.ScaleType.FIT_CENTER)
        val params = RelativeLayout.LayoutParams(thumbSize, thumbSize)
        image.setLayoutParams(params)

        val input = contentResolver.openInputStream(srcUri)
        val buffer = input.readBytes()
        val size = buffer.size

        input.close()

        // Compares up to the first 6 bytes with the two GIF signatures. A file shorter than 6
        // bytes gives a shorter array that matches neither.
        val b = Arrays.copyOf(buffer, Math.min(6, size))
        val gif87a = "GIF87a".toByteArray()
        val gif89a = "GIF89a".toByteArray()

        if(Arrays.equals(b, gif87a) || Arrays.equals(b, gif89a)){
            Util.log("FILE is GIF")
            image.setBytes(buffer)
            image.a()
        }else {
            val resultOptions = BitmapFactory.Options()
            resultOptions.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(buffer, 0, size, resultOptions)

            var dstWidth = thumbSize
            val srcWidth = resultOptions.outWidth
            val srcHeight = resultOptions.outHeight

            // Images are never upscaled: a 100 px wide image with thumbSize 174 keeps dstWidth
            // 100. A failed bounds decode gives a width not above 1, so the method returns before
            // any thumbnail is added.
            if (dstWidth > srcWidth) dstWidth = srcWidth
            var scaleFactor = 1
            if (dstWidth <= 1) return
            // distributable scale factor
            var curW = srcWidth
            var curH = srcHeight
            // Halves while the width is still more than twice the target. For srcWidth 1000 and
            // dstWidth 174: 500 > 174 gives scale 2, 250 > 174 gives scale 4, and 125 stops. The
            // decoder samples by 4, and ratio = 174 / 250 = 0.696 finishes the resize.
            while (curW / 2 > dstWidth) {
                curW /= 2
                curH /= 2
                scaleFactor *= 2
            }
            // 1-inscaled calculation
            val ratio = dstWidth.toFloat() / curW

            resultOptions.inJustDecodeBounds = false
            resultOptions.inDither = false
            resultOptions.inSampleSize = scaleFactor
            // inScaled false stops density scaling from changing the decoded size, so the bitmap
            // matches the curW that ratio was computed against.
            resultOptions.inScaled = false
            resultOptions.inPreferredConfig = Bitmap.Config.ARGB_8888

            val bitmap = BitmapFactory.decodeByteArray(buffer, 0, size, resultOptions)
            val matrix = Matrix()
            matrix.postScale(ratio, ratio)
            // Height is scaled by the same ratio, so the aspect ratio is kept.
            val bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            image.setImageBitmap(bm)
        }


        val thumbRoot = RelativeLayout(this)
        val margin = Util.convertDpToPixel(this, 10f).toInt()
        // The container is one margin larger each way than the image. The image's right and bottom
        // margins leave that gap for the delete button pinned bottom-right, and clipping is off so
        // the button is not cut.
        thumbRoot.setLayoutParams(LinearLayout.LayoutParams(margin + thumbSize, margin + thumbSize))
        thumbRoot.setClipChildren(false)

        // The cast holds because RelativeLayout.LayoutParams were set at the top. setMargins
        // changes that object before addView.
        val imgParams = (image.getLayoutParams() as RelativeLayout.LayoutParams)
        imgParams.setMargins(0, 0, margin, margin)
        thumbRoot.addView(image)

        // img는 thumb root 상단 좌측에 위치
        val night = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        night.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        night.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)


        val btnRemoveThumb = ImageView(this)
        val smallPadding = Util.convertDpToPixel(this, 3f).toInt()
        btnRemoveThumb.setPadding(smallPadding, smallPadding, smallPadding, smallPadding)

        btnRemoveThumb.setImageResource(R.drawable.btn_media_del)
        btnRemoveThumb.setLayoutParams(night)

        thumbRoot.addView(btnRemoveThumb)

        btnRemoveThumb.tag = tag
        // Deletes the stored entry for this path and removes the button's parent container from
        // the row.
        btnRemoveThumb.setOnClickListener { v ->
            val originalPath = v.tag.toString()
            LockScreenManager.removeEntry(this, originalPath)
            val thumbRoot = v.parent as View
            findViewById<LinearLayout>(R.id.lockscreen_backgrounds).removeView(thumbRoot)
        }

        val target = findViewById<LinearLayout>(R.id.lockscreen_backgrounds)
        val index = target.childCount
        thumbRoot.tag = tag
        // Tapping anywhere on the container removes the entry, the same as the delete button.
        thumbRoot.setOnClickListener { v ->
            val originalPath = v.tag.toString()
            LockScreenManager.removeEntry(this, originalPath)
            findViewById<LinearLayout>(R.id.lockscreen_backgrounds).removeView(v)
        }
        target.addView(thumbRoot)

        image.requestLayout()
    }

}
