/*
 * Collects images from the camera or a multi-select document picker and decodes each one into a
 * Bitmap kept in selectedImages. It stacks them top to bottom into one white-backed ARGB_8888
 * bitmap, using the positions computed by LongImageLayout. Each add, reorder or removal re-renders
 * the whole long image and rebuilds the thumbnail strip. renderedCount records how many images the
 * shown output covers, so a failed render can drop just the images added since. The activity
 * recycles the bitmaps it decodes or creates in reset, remove and the failure path, and save and
 * share write the current output through ImageOutputStore.
 */
package uni.app.UNI333C9F9;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import uni.app.UNI333C9F9.base.BaseActivity;
import uni.app.UNI333C9F9.tools.ImageOutputStore;
import uni.app.UNI333C9F9.tools.LongImageLayout;
import uni.app.UNI333C9F9.ui.ButtonStyle;
import uni.app.UNI333C9F9.ui.UiButton;
import uni.app.UNI333C9F9.ui.UiNavBar;
import uni.app.UNI333C9F9.ui.UiToast;

public class LongImageActivity extends BaseActivity {
    /**
     * Serves as both the camera permission request code and the camera capture request code; the
     * gallery picker uses the literal 11 instead.
     */
    private static final int REQUEST_CAMERA = 12;
    /**
     * Full-size decoded images in stitching order; index i here matches plan.placements index i
     * during rendering.
     */
    private final List<Bitmap> selectedImages = new ArrayList<>();
    /** How many images the shown long image holds; images past it were added since. */
    private int renderedCount;
    /**
     * Null until the first successful render and again after reset; save and share check it before
     * doing anything.
     */
    private Bitmap output;
    /**
     * Set together with cameraFile in launchCamera and cleared together in deleteCameraFile, so a
     * non-null value means a capture is pending.
     */
    private Uri cameraUri;
    private File cameraFile;

    @Override protected String getPageId() { return null; }
    @Override protected int layoutRes() { return R.layout.activity_image_tool; }

    @Override
    protected void bindViews() {
        ((UiNavBar) findViewById(R.id.image_tool_navbar)).setTitle("长拼图");
        ((TextView) findViewById(R.id.image_tool_subtitle)).setText("按选择顺序，将多张图片纵向拼接成长图");
        ((UiButton) findViewById(R.id.image_tool_select)).setType(ButtonStyle.Type.GREEN);
        ((UiButton) findViewById(R.id.image_tool_save)).setType(ButtonStyle.Type.SECONDARY);
        ((UiButton) findViewById(R.id.image_tool_share)).setType(ButtonStyle.Type.SECONDARY);
        ((UiButton) findViewById(R.id.image_tool_redo)).setType(ButtonStyle.Type.SECONDARY);
        // Each pick adds to the current set rather than replacing it.
        findViewById(R.id.image_tool_select).setOnClickListener(v -> chooseSource());
        findViewById(R.id.image_tool_save).setOnClickListener(v -> save());
        findViewById(R.id.image_tool_share).setOnClickListener(v -> share());
        // Redo recycles every held bitmap before reopening the chooser, so the next selection
        // starts from an empty set.
        findViewById(R.id.image_tool_redo).setOnClickListener(v -> {
            reset();
            chooseSource();
        });
    }

    private void chooseSource() {
        new AlertDialog.Builder(this)
            .setItems(new String[]{"拍照", "从相册选择"}, (dialog, which) -> {
                // Index 0 is the first item, the camera; any other index opens the picker.
                if (which == 0) takePhoto();
                else pick();
            })
            .show();
    }

    private void pick() {
        // OPEN_DOCUMENT with multiple selection lets one result carry several images;
        // CATEGORY_OPENABLE limits results to items openInputStream can read.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 11);
    }

    private void takePhoto() {
        // Below Android M the camera permission is granted at install time. When it is missing,
        // the method requests it and returns, and onRequestPermissionsResult resumes with
        // launchCamera once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(android.Manifest.permission.CAMERA)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        launchCamera();
    }

    private void launchCamera() {
        try {
            File dir = new File(getCacheDir(), "camera");
            // A directory that cannot be created throws into the catch, so the user sees a toast
            // instead of a camera that has nowhere to write.
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("camera directory unavailable");
            cameraFile = File.createTempFile("long-camera-", ".jpg", dir);
            // getUriForFile throws when no FileProvider is registered under this authority; that
            // case also ends in the toast below.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".dmc", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The grant flags let the camera app write the full-size photo into the cache file
            // through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            UiToast.show(this, "无法打开摄像头，请稍后重试");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as with an interrupted request, is treated as a denial and shows
        // the toast.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) launchCamera();
        else if (requestCode == REQUEST_CAMERA) UiToast.show(this, "需要摄像头权限才能拍照");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early so camera results never reach the picker branch. On cancel the temp file
        // is deleted straight away, so cache files do not pile up.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK && cameraUri != null) addCameraImage();
            else deleteCameraFile();
            return;
        }
        if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            try {
                // With multiple selection, the picked items arrive in ClipData; a single pick may
                // arrive only in getData. A picked image that cannot be decoded is skipped and the
                // rest are still added. The long image is rendered once, after all images are added.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        try { addImage(data.getClipData().getItemAt(i).getUri()); }
                        catch (Exception e) { UiToast.show(this, "图片添加失败，请选择其他图片"); }
                    }
                } else if (data.getData() != null) addImage(data.getData());
                // Re-renders whenever the list is non-empty, including earlier images. For
                // example, with 2 images shown and 3 picked of which one is undecodable, the list
                // holds 4 and one render covers all 4.
                if (!selectedImages.isEmpty()) renderLongImage();
            } catch (Exception e) { UiToast.show(this, "图片添加失败，请选择其他图片"); }
        }
    }

    /**
     * The temp file is deleted in finally on success and on failure, because the decoded bitmap no
     * longer needs it.
     */
    private void addCameraImage() {
        try {
            addImage(cameraUri);
            renderLongImage();
        } catch (Exception e) {
            UiToast.show(this, "图片添加失败，请重新拍照");
        } finally { deleteCameraFile(); }
    }

    private void deleteCameraFile() {
        if (cameraFile != null) {
            cameraFile.delete();
            cameraFile = null;
            cameraUri = null;
        }
    }

    /**
     * Decodes at full resolution with no downsampling. try-with-resources closes the stream before
     * the null check, and a null decode throws so each caller shows its own toast.
     */
    private void addImage(Uri uri) throws Exception {
        Bitmap bitmap;
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream);
        }
        if (bitmap == null) throw new IllegalArgumentException("图片无效");
        selectedImages.add(bitmap);
    }

    private void renderLongImage() {
        try {
            // Sizes are built in list order so each placement lines up with the bitmap at the same
            // index.
            List<LongImageLayout.Size> sizes = new ArrayList<>();
            for (Bitmap item : selectedImages) sizes.add(new LongImageLayout.Size(item.getWidth(), item.getHeight()));
            // If the plan fails, the throw happens before the old output is recycled, so the
            // previous long image and its preview stay as they were, and the images added since are
            // dropped below.
            LongImageLayout.Plan plan = LongImageLayout.plan(sizes, 40000000);
            if (plan.isFailure()) throw new IllegalArgumentException(plan.error);
            // Recycling happens only after the plan succeeded; on failure the old output stays
            // valid and displayed.
            if (output != null && !output.isRecycled()) output.recycle();
            output = Bitmap.createBitmap(plan.width, plan.height, Bitmap.Config.ARGB_8888);
            // Any area that no image covers comes out white rather than transparent in the saved
            // PNG.
            output.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(output);
            for (int i = 0; i < selectedImages.size(); i++) {
                // Each image is drawn at its natural pixel size at its planned offset, with no
                // scaling and a null paint.
                canvas.drawBitmap(selectedImages.get(i), plan.placements.get(i).left, plan.placements.get(i).top, null);
            }
            findViewById(R.id.image_tool_empty).setVisibility(View.GONE);
            findViewById(R.id.image_tool_grid_preview).setVisibility(View.GONE);
            findViewById(R.id.image_tool_preview).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.image_tool_preview)).setImageBitmap(output);
            ((TextView) findViewById(R.id.image_tool_status)).setText("已选择 " + selectedImages.size() + " 张图片，可调整顺序或继续添加");
            ((UiButton) findViewById(R.id.image_tool_select)).setText("继续添加图片");
            // Updated only after a successful render, so it always matches the bitmap the preview
            // shows.
            renderedCount = selectedImages.size();
            renderSelectionList();
        } catch (Exception exception) {
            while (selectedImages.size() > renderedCount) selectedImages.remove(selectedImages.size() - 1).recycle();
            UiToast.show(this, "长图尺寸过大，请减少图片数量或选择小图");
        }
    }

    private void renderSelectionList() {
        LinearLayout list = findViewById(R.id.image_tool_selection_list);
        // Rebuilt from scratch on every render because each button captures its index, which goes
        // stale after any reorder or removal.
        list.removeAllViews();
        findViewById(R.id.image_tool_selection_scroll).setVisibility(selectedImages.isEmpty() ? View.GONE : View.VISIBLE);
        for (int index = 0; index < selectedImages.size(); index++) {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(dp(3), 0, dp(3), 0);
            ImageView thumbnail = new ImageView(this);
            thumbnail.setImageBitmap(selectedImages.get(index));
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(thumbnail, new LinearLayout.LayoutParams(dp(60), dp(60)));
            LinearLayout actions = new LinearLayout(this);
            actions.setGravity(Gravity.CENTER);
            for (String label : new String[]{"↑", "↓", "×"}) {
                TextView button = new TextView(this);
                button.setText(label);
                button.setTextSize(15);
                button.setTextColor(getResources().getColor(label.equals("×") ? R.color.func_error : R.color.brand_default));
                button.setGravity(Gravity.CENTER);
                button.setPadding(dp(4), 0, dp(4), 0);
                // Combines the symbol with the 1-based position, for example ↓ on the second image
                // reads as ↓第2张.
                button.setContentDescription(label + "第" + (index + 1) + "张");
                int position = index;
                button.setOnClickListener(v -> {
                    // ↑ on the first image and ↓ on the last do nothing. × goes through remove,
                    // which decides between re-rendering and resetting.
                    if (label.equals("↑") && position > 0) { swap(position, position - 1); renderLongImage(); }
                    else if (label.equals("↓") && position < selectedImages.size() - 1) { swap(position, position + 1); renderLongImage(); }
                    else if (label.equals("×")) remove(position);
                });
                actions.addView(button, new LinearLayout.LayoutParams(dp(24), dp(26)));
            }
            item.addView(actions);
            list.addView(item, new LinearLayout.LayoutParams(dp(72), dp(90)));
        }
    }

    /**
     * Swaps the two entries in place; the caller re-renders so the output and the thumbnails
     * follow the new order.
     */
    private void swap(int left, int right) {
        Bitmap value = selectedImages.get(left);
        selectedImages.set(left, selectedImages.get(right));
        selectedImages.set(right, value);
    }

    private void remove(int index) {
        // The removed bitmap is recycled right away because no entry references it any more.
        Bitmap removed = selectedImages.remove(index);
        if (removed != null && !removed.isRecycled()) removed.recycle();
        // Removing the last image falls back to reset, which nulls output so save and share prompt
        // for a selection again.
        if (selectedImages.isEmpty()) reset();
        else renderLongImage();
    }

    private void reset() {
        // Recycles before clearing, since after clear nothing can reach these bitmaps to free
        // them.
        for (Bitmap item : selectedImages) if (!item.isRecycled()) item.recycle();
        selectedImages.clear();
        if (output != null && !output.isRecycled()) output.recycle();
        output = null;
        renderedCount = 0;
        findViewById(R.id.image_tool_preview).setVisibility(View.GONE);
        findViewById(R.id.image_tool_grid_preview).setVisibility(View.GONE);
        findViewById(R.id.image_tool_empty).setVisibility(View.VISIBLE);
        findViewById(R.id.image_tool_selection_scroll).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.image_tool_preview)).setImageDrawable(null);
        ((TextView) findViewById(R.id.image_tool_status)).setText("");
        ((UiButton) findViewById(R.id.image_tool_select)).setText("选择图片");
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(3) is 8.25 + 0.5 = 8.75, truncated to 8.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    private void save() {
        if (output == null) {
            UiToast.show(this, "请先选择图片");
            return;
        }
        try {
            // Saves the current output as a PNG; any exception from the store becomes the failure
            // toast.
            ImageOutputStore.save(this, output, "长拼图.png", "image/png");
            UiToast.show(this, "已保存到相册");
        } catch (Exception e) {
            UiToast.show(this, "保存失败");
        }
    }

    private void share() {
        if (output == null) {
            UiToast.show(this, "请先选择图片");
            return;
        }
        try {
            // Writes a separate copy under its own name and shares the URI the store returns
            // through the system chooser.
            Uri uri = ImageOutputStore.save(this, output, "长拼图分享.png", "image/png");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "分享长拼图"));
        } catch (Exception e) {
            UiToast.show(this, "分享失败");
        }
    }
}
