/*
 * Robolectric tests of the long-image and grid-crop tools. They pick images through the real
 * select dialog and document picker, take a photo through the camera flow, and check the preview
 * bitmap, toasts, MediaStore inserts and share intents. setUp supplies output streams for
 * MediaStore image ids 1 to 20 and records each one the app opens in written, so saved PNGs can be
 * decoded and counted. Test images are solid-colour PNGs written to the cache directory, which
 * makes each band of a stacked result identifiable by its colour.
 */
package uni.app.UNI333C9F9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {
    /**
     * Keyed by the MediaStore uri the app wrote to. An entry is added only when the app opens that
     * stream, so the map's size counts files saved, not uris registered.
     */
    private final Map<Uri, ByteArrayOutputStream> written = new HashMap<>();

    @Before
    public void setUp() {
        // As on a device: data that is not an image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Streams exist only for these twenty uris, so every insert these tests make is expected
        // to land on an id in this range.
        for (int i = 1; i <= 20; i++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                written.put(uri, out);
                return out;
            });
        }
    }

    @Test
    public void longImageStacksPicksAndShots() throws Exception {
        Activity a = Robolectric.buildActivity(LongImageActivity.class).setup().get();
        // A leading Uri.EMPTY makes pick send the rest as ClipData, a multiple selection: red
        // 40x20 and green 60x30.
        pick(a, Uri.EMPTY, file("r.png", solid(40, 20, Color.RED)), file("g.png", solid(60, 30, Color.GREEN)));
        // A single uri goes as the intent's data and is added to the current selection.
        pick(a, file("b.png", solid(20, 10, Color.BLUE)));
        Bitmap out = preview(a);
        // The result takes the widest image's width, 60, and the sum of the heights, 20+30+10 =
        // 60.
        assertEquals(60, out.getWidth());
        assertEquals(60, out.getHeight());
        assertColors(out, Color.RED, Color.GREEN, Color.BLUE);
        // x=50 lies beyond the red image's 40 px width in the top band, so narrower images are
        // left-aligned on white.
        assertEquals(Color.WHITE, out.getPixel(50, 0));

        // Controls are found by content description. Moving the first image down turns R,G,B into
        // G,R,B.
        click(a, "↓第1张");
        assertColors(preview(a), Color.GREEN, Color.RED, Color.BLUE);
        // Moving the third image up turns G,R,B into G,B,R.
        click(a, "↑第3张");
        assertColors(preview(a), Color.GREEN, Color.BLUE, Color.RED);
        // Removing the first image leaves B,R, so the top-left pixel is blue; two more removals
        // empty the selection.
        click(a, "×第1张");
        assertEquals(Color.BLUE, preview(a).getPixel(0, 0));
        click(a, "×第1张");
        click(a, "×第1张");
        // An empty selection shows the empty view, hides the thumbnail strip and clears the
        // preview.
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_tool_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.image_tool_selection_scroll).getVisibility());
        assertNull(((ImageView) a.findViewById(R.id.image_tool_preview)).getDrawable());

        Intent capture = takePhoto(a);
        // The capture result carries no data; the activity must read the shot from the uri it
        // passed as EXTRA_OUTPUT.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(30, preview(a).getWidth());
        assertEquals(Color.YELLOW, preview(a).getPixel(0, 0));
        // The temporary camera file must be gone from cache/camera once the shot has been read.
        assertEquals(0, new File(a.getCacheDir(), "camera").list().length);

        File text = new File(a.getCacheDir(), "note.txt");
        try (FileOutputStream stream = new FileOutputStream(text)) {
            stream.write("not an image".getBytes());
        }
        // A text file decodes to null, as setUp arranged, and must produce a failure toast.
        pick(a, Uri.fromFile(text));
        assertEquals("图片添加失败，请选择其他图片", ShadowToast.getTextOfLatestToast());

        // With the 30x30 shot already selected, adding both images would give a 4000 wide by 10032
        // tall result, which is refused.
        pick(a, Uri.EMPTY, file("wide.png", solid(4000, 1, Color.RED)), file("tall.png", solid(1, 10001, Color.RED)));
        assertEquals("长图尺寸过大，请减少图片数量或选择小图", ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the selection as it was: still the 30 px shot.
        assertEquals(30, preview(a).getWidth());
        pick(a, file("b.png", solid(20, 10, Color.BLUE))); // the refused pair is no longer selected
        // 30 + 10 = 40: the blue image stacks under the shot alone.
        assertEquals(40, preview(a).getHeight());
    }

    @Test
    public void longImageSavesAndShares() throws Exception {
        Activity a = Robolectric.buildActivity(LongImageActivity.class).setup().get();
        // Save and share both refuse an empty selection with the same toast.
        a.findViewById(R.id.image_tool_save).performClick();
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());
        // Resetting makes sure the next assertion sees a toast from share, not the earlier one
        // from save.
        ShadowToast.reset();
        a.findViewById(R.id.image_tool_share).performClick();
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());

        pick(a, file("r.png", solid(40, 20, Color.RED)));
        a.findViewById(R.id.image_tool_save).performClick();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // The first insert's values show the name, type and folder the save used.
        ContentValues values = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("长拼图.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        byte[] png = written.values().iterator().next().toByteArray();
        // The saved PNG decodes to 40 px wide, the red image's width.
        assertEquals(40, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        // Sharing writes a second file, and the sent EXTRA_STREAM must be that written uri.
        a.findViewById(R.id.image_tool_share).performClick();
        Intent send = sent(a, Intent.ACTION_SEND);
        assertEquals(2, written.size());
        assertTrue(written.containsKey(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void gridCropCutsCentredSquareIntoNine() throws Exception {
        Activity a = Robolectric.buildActivity(GridCropActivity.class).setup().get();
        a.findViewById(R.id.image_tool_save).performClick();
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());

        // Each pixel's red channel is its x and its green channel is its y, so a tile's corner
        // pixel reveals where it was cut from.
        int[] pixels = new int[90 * 61];
        for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(i % 90, i / 90, 0);
        pick(a, file("grid.png", Bitmap.createBitmap(pixels, 90, 61, Bitmap.Config.ARGB_8888)));
        GridLayout grid = a.findViewById(R.id.image_tool_grid_preview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(9, grid.getChildCount());
        for (int i = 0; i < 9; i++) {
            Bitmap tile = ((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap();
            // 61 / 3 = 20 per tile, so the cut square is 60 px, offset (90-60)/2 = 15 across and
            // (61-60)/2 = 0 down.
            assertEquals(20, tile.getWidth());
            assertEquals(20, tile.getHeight());
            // Tile i sits at row i/3 and column i%3. For example, i=5 starts at x = 15+2*20 = 55
            // and y = 20, giving rgb(55, 20, 0).
            assertEquals(Color.rgb(15 + i % 3 * 20, i / 3 * 20, 0), tile.getPixel(0, 0));
        }

        a.findViewById(R.id.image_tool_save).performClick();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // One saved file per tile.
        assertEquals(9, written.size());
        a.findViewById(R.id.image_tool_share).performClick();
        assertEquals(9, sent(a, Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // The dialog shown before redo is kept so that a newly opened select dialog can be told
        // apart from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.image_tool_redo).performClick();
        // Redo clears the tiles, shows the empty view and opens a fresh, showing select dialog.
        assertEquals(0, grid.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_tool_empty).getVisibility());
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Chooses "拍照", grants the camera and writes a shot where the capture intent asks. */
    private static Intent takePhoto(Activity a) throws Exception {
        // Item 0 of the select dialog is the camera choice.
        a.findViewById(R.id.image_tool_select).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not call back on a permission request, so the grant is delivered by
        // hand with request code 12.
        a.onRequestPermissionsResult(12, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri must come from the app's own provider authority, the package name plus
        // ".dmc".
        assertEquals(a.getPackageName() + ".dmc", target.getAuthority());
        // Writes a 30x30 yellow shot to the target, as a camera app would.
        try (OutputStream stream = a.getContentResolver().openOutputStream(target)) {
            solid(30, 30, Color.YELLOW).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return capture;
    }

    /** Chooses "从相册选择" and answers the picker: one uri as data, or after Uri.EMPTY as ClipData. */
    private static void pick(Activity a, Uri... uris) {
        // Item 1 of the select dialog is the gallery choice.
        a.findViewById(R.id.image_tool_select).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Intent data = new Intent();
        // Compared by identity with the Uri.EMPTY constant that callers pass as the marker.
        if (uris[0] != Uri.EMPTY) {
            data.setData(uris[0]);
        } else {
            // The first real uri starts the ClipData and the remaining ones are added as further
            // items.
            ClipData clip = ClipData.newRawUri("", uris[1]);
            for (int i = 2; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
    }

    private static Intent sent(Activity a, String action) {
        // The app shares through a chooser; the real send intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        return send;
    }

    private static void click(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Searches content descriptions and clicks the first match.
        a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    private static Bitmap preview(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image_tool_preview)).getDrawable()).getBitmap();
    }

    /** The heights of the stacked images, in order, are 30/20/10 px sized as given to solid(). */
    private static void assertColors(Bitmap out, int... colors) {
        // Samples column 0 at the top row of each band. For G,R,B, rows 0, 30 and 50 are checked.
        int top = 0;
        for (int color : colors) {
            assertEquals(color, out.getPixel(0, top));
            top += color == Color.GREEN ? 30 : color == Color.RED ? 20 : 10;
        }
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG at quality 100 into the cache directory and returns a file uri
     * the picker can hand to the activity.
     */
    private static Uri file(String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return Uri.fromFile(file);
    }
}
