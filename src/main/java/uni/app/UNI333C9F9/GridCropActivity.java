/*
 * Lets the user take a photo or pick an image, cuts its centred square into nine equal tiles,
 * previews them, and saves or shares them as PNG files. chooseSource leads either to the camera
 * path, which checks the permission and then captures into a cache file, or to the document
 * picker. Both results meet in onActivityResult, which calls cut. cut, reset, save and share all
 * work on the tiles list: cut fills it only after all nine tiles exist, reset recycles and empties
 * it, and save and share refuse to run while it is empty.
 */
package uni.app.UNI333C9F9;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import uni.app.UNI333C9F9.base.BaseActivity;
import uni.app.UNI333C9F9.tools.ImageOutputStore;
import uni.app.UNI333C9F9.ui.ButtonStyle;
import uni.app.UNI333C9F9.ui.UiButton;
import uni.app.UNI333C9F9.ui.UiNavBar;
import uni.app.UNI333C9F9.ui.UiToast;

/** Cuts the centred square of one picture into 3 x 3 tiles, as LongImageActivity picks them. */
public class GridCropActivity extends BaseActivity {
    /** Both the permission request code and the capture result code; the picker uses 11. */
    private static final int REQUEST_CAMERA = 12;
    /**
     * Holds the nine tiles of the current cut in row order from the top left; this activity owns
     * them and recycles them in reset.
     */
    private final List<Bitmap> tiles = new ArrayList<>();
    /**
     * launchCamera sets this together with cameraFile, and deleteCameraFile clears both together,
     * so both are non-null only from a launch until that clearing.
     */
    private Uri cameraUri;
    private File cameraFile;

    @Override protected String getPageId() { return null; }
    @Override protected int layoutRes() { return R.layout.activity_image_tool; }

    @Override
    protected void bindViews() {
        ((UiNavBar) findViewById(R.id.image_tool_navbar)).setTitle("九宫格切图");
        ((TextView) findViewById(R.id.image_tool_subtitle)).setText("将图片居中裁成正方形，切成 3 x 3 九宫格");
        ((UiButton) findViewById(R.id.image_tool_select)).setType(ButtonStyle.Type.GREEN);
        ((UiButton) findViewById(R.id.image_tool_save)).setType(ButtonStyle.Type.SECONDARY);
        ((UiButton) findViewById(R.id.image_tool_share)).setType(ButtonStyle.Type.SECONDARY);
        ((UiButton) findViewById(R.id.image_tool_redo)).setType(ButtonStyle.Type.SECONDARY);
        findViewById(R.id.image_tool_select).setOnClickListener(v -> chooseSource());
        findViewById(R.id.image_tool_save).setOnClickListener(v -> save());
        findViewById(R.id.image_tool_share).setOnClickListener(v -> share());
        // Redo clears the preview and tiles before the chooser opens, so cancelling the chooser
        // leaves the screen empty rather than showing the old cut.
        findViewById(R.id.image_tool_redo).setOnClickListener(v -> {
            reset();
            chooseSource();
        });
    }

    private void chooseSource() {
        new android.app.AlertDialog.Builder(this)
            .setItems(new String[]{"拍照", "从相册选择"}, (dialog, which) -> {
                // Index 0 is the first item, the camera; any other index opens the picker.
                if (which == 0) takePhoto();
                else pick();
            })
            .show();
    }

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 11 is the one onActivityResult matches for picker results.
        startActivityForResult(intent, 11);
    }

    private void takePhoto() {
        // Below Android 6.0 the camera permission is granted at install, so the capture starts at
        // once; otherwise a missing permission is requested and the capture waits for
        // onRequestPermissionsResult.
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
            // A directory that cannot be created throws into the catch below, which shows the
            // toast instead of launching.
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("camera directory unavailable");
            cameraFile = File.createTempFile("grid-camera-", ".jpg", dir);
            // getUriForFile throws when no FileProvider with this authority covers the file, which
            // also ends in the toast.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".dmc", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The flags let the camera app write the photo to the content Uri that EXTRA_OUTPUT
            // names.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            UiToast.show(this, "无法打开摄像头，请稍后重试");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as a denial, so the camera opens only on an explicit
        // grant.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) launchCamera();
        else if (requestCode == REQUEST_CAMERA) UiToast.show(this, "需要摄像头权限才能拍照");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The capture lands in cameraFile, not in data; the file is deleted on every camera
        // result, success or not, after cut has decoded it into bitmaps.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK && cameraUri != null) {
                try {
                    cut(cameraUri);
                } catch (Exception e) {
                    UiToast.show(this, "图片添加失败，请重新拍照");
                }
            }
            deleteCameraFile();
            return;
        }
        // Picker results need both RESULT_OK and a Uri; a cancelled pick changes nothing.
        if (requestCode == 11 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try { cut(data.getData()); } catch (Exception e) { UiToast.show(this, "图片添加失败，请选择其他图片"); }
        }
    }

    private void deleteCameraFile() {
        if (cameraFile != null) {
            // The delete result is ignored; the fields are cleared regardless, so a later result
            // cannot reuse the old Uri.
            cameraFile.delete();
            cameraFile = null;
            cameraUri = null;
        }
    }

    /**
     * Decodes the whole image, cuts the nine tiles into a new list, and only then swaps them in
     * and rebuilds the grid. Any exception reaches the caller, which shows a toast.
     */
    private void cut(Uri uri) throws Exception {
        Bitmap source;
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(stream);
        }
        // decodeStream returns null for data it cannot decode, which becomes an exception for the
        // caller's toast.
        if (source == null) throw new IllegalArgumentException("图片无效");
        // The square's side is the shorter side rounded down to a multiple of 3, so the nine
        // tiles are equal. The old tiles stay until the new ones are cut.
        int size = Math.min(source.getWidth(), source.getHeight()) / 3;
        // For a 1000 x 750 image, size is 750 / 3 = 250, left is (1000 - 750) / 2 = 125 and top is
        // 0, so the square spans x 125 to 875. For 1001 x 1001, size is 333 and left and top are
        // both 1.
        int left = (source.getWidth() - size * 3) / 2;
        int top = (source.getHeight() - size * 3) / 2;
        List<Bitmap> pieces = new ArrayList<>();
        try {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    // Each tile is a new bitmap, since a third of the square is never the whole
                    // source, so recycling the source in finally leaves the tiles intact. A
                    // shorter side under 3 pixels gives size 0, and createBitmap throws on a zero
                    // width.
                    pieces.add(Bitmap.createBitmap(source, left + column * size, top + row * size, size, size));
                }
            }
        } finally { source.recycle(); }
        // reset recycles the previous tiles and empties the grid before the new tiles go in.
        reset();
        tiles.addAll(pieces);
        GridLayout grid = findViewById(R.id.image_tool_grid_preview);
        for (Bitmap tile : tiles) {
            ImageView view = new ImageView(this);
            view.setImageBitmap(tile);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Each tile shows as a 104 dp square with 2 dp margins, converted to pixels by dp.
            params.width = dp(104);
            params.height = dp(104);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            grid.addView(view, params);
        }
        findViewById(R.id.image_tool_empty).setVisibility(View.GONE);
        grid.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.image_tool_status)).setText("已切成 9 张图片，可保存或分享");
        ((UiButton) findViewById(R.id.image_tool_select)).setText("更换图片");
    }

    /**
     * Returns the screen to its empty state: recycles and drops the tiles, removes the preview
     * views, and restores the placeholder, status and button text. Bitmaps that are already
     * recycled are skipped.
     */
    private void reset() {
        for (Bitmap tile : tiles) if (!tile.isRecycled()) tile.recycle();
        tiles.clear();
        ((GridLayout) findViewById(R.id.image_tool_grid_preview)).removeAllViews();
        findViewById(R.id.image_tool_grid_preview).setVisibility(View.GONE);
        findViewById(R.id.image_tool_empty).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.image_tool_status)).setText("");
        ((UiButton) findViewById(R.id.image_tool_select)).setText("选择图片");
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(3) is 3 * 1.5 + 0.5 = 5.0, giving 5.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    private void save() {
        // With no tiles there is nothing to save, so it only prompts for a picture.
        if (tiles.isEmpty()) {
            UiToast.show(this, "请先选择图片");
            return;
        }
        try {
            for (int i = 0; i < tiles.size(); i++) {
                // Tiles are numbered 1 to 9 in row order. A failure stops the loop, tiles already
                // saved stay, and only the failure toast shows.
                ImageOutputStore.save(this, tiles.get(i), "九宫格" + (i + 1) + ".png", "image/png");
            }
            UiToast.show(this, "已保存到相册");
        } catch (Exception e) {
            UiToast.show(this, "保存失败");
        }
    }

    private void share() {
        if (tiles.isEmpty()) {
            UiToast.show(this, "请先选择图片");
            return;
        }
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < tiles.size(); i++) {
                // Each tile is written again under its own share name, and the Uri the store
                // returns goes into the multi-image share intent.
                uris.add(ImageOutputStore.save(this, tiles.get(i), "九宫格分享" + (i + 1) + ".png", "image/png"));
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/png");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The chooser lets the user pick the receiving app.
            startActivity(Intent.createChooser(intent, "分享九宫格"));
        } catch (Exception e) {
            UiToast.show(this, "分享失败");
        }
    }
}
