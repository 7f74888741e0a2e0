/*
 * Lets the user capture or choose one picture and hands it back, re-encoded as JPEG, to the screen
 * that started it. onClick starts either the camera, which writes into camera.jpg, or the gallery
 * picker. onActivityResult reads the bytes from whichever source answered, shrinks them through
 * decode, writes tmp.jpg and returns the size. A cancelled or failed pick leaves this screen open
 * so the user can try again, and only the back button finishes with RESULT_CANCELED.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes a photo with the camera or picks one from the gallery and leaves it as
 * .dalmevel/images/tmp.jpg for the screen that asked, with its size as the float extras
 * "width" and "height". With "edit" "1" it first shows the image "data" that is being replaced.
 */
public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell a camera answer from a gallery answer.
     */
    public static final int CAMERAREQUSET = 1;
    public static final int GALLERYREQUSET = 2;

    /**
     * Absolute image folder with a trailing slash, so file names are appended to it directly.
     */
    private String m_Path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // mkdirs makes the folder before the camera is asked to write into it or tmp.jpg is saved
        // there.
        m_Path = Environment.getExternalStorageDirectory() + "/.dalmevel/images/";
        new File(m_Path).mkdirs();
        // Clears any tmp2.jpg left from an earlier visit when the screen opens.
        new File(m_Path + "tmp2.jpg").delete();

        findViewById(R.id.camerabutton).setOnClickListener(this);
        findViewById(R.id.gallerybutton).setOnClickListener(this);
        findViewById(R.id.backbutton).setOnClickListener(this);

        // In edit mode "data" is a file name relative to the image folder; an unreadable file just
        // leaves the preview empty.
        if ("1".equals(getIntent().getStringExtra("edit"))) {
            Bitmap m_Bitmap = decode(AppUtils.readFileBytes(m_Path + getIntent().getStringExtra("data")));
            if (m_Bitmap != null)
                ((ImageView) findViewById(R.id.photoimg)).setImageBitmap(m_Bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.camerabutton) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app cannot write to this folder itself, so it gets a content URI for
            // camera.jpg and, through the flag below, write permission on it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".childrenimg", new File(m_Path + "camera.jpg"));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAMERAREQUSET);
        } else if (v.getId() == R.id.gallerybutton) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERYREQUSET);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker returns here with the screen still open.
        if (resultCode != RESULT_OK)
            return;
        byte[] m_Data = null;
        if (requestCode == CAMERAREQUSET) {
            m_Data = AppUtils.readFileBytes(m_Path + "camera.jpg");
            // The capture file is removed once read, so a stale capture is never picked up again.
            new File(m_Path + "camera.jpg").delete();
        } else if (requestCode == GALLERYREQUSET && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                m_Data = AppUtils.readAll(in);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
        // Both sources meet here, so a gallery image in any format the platform decodes ends up
        // saved as JPEG.
        Bitmap m_Bitmap = decode(m_Data);
        if (m_Bitmap == null) {
            AppUtils.showToast(this, "读取图片失败");
            return;
        }
        try {
            // tmp.jpg is overwritten on every successful pick and is the only file the caller
            // reads.
            FileOutputStream out = new FileOutputStream(m_Path + "tmp.jpg");
            m_Bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (Exception e) {
            AppUtils.logException(e);
            AppUtils.showToast(this, "保存图片失败");
            return;
        }
        // The size in print units (24 pixels each), as the notebook stores and scales it.
        Intent intent = new Intent();
        // For example, a 1000 x 750 bitmap yields width 41.67 and height 31.25.
        intent.putExtra("width", m_Bitmap.getWidth() / 24f);
        intent.putExtra("height", m_Bitmap.getHeight() / 24f);
        setResult(RESULT_OK, intent);
        finish();
    }

    /** The image, scaled down so that its longer side is at most 1600 pixels; null when unreadable. */
    private static Bitmap decode(byte[] data) {
        // Null covers a failed camera read and a gallery stream that threw.
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight. If the data
        // cannot be read they are -1, the loop below does not run, and the full decode returns
        // null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // Halves until the longer side fits. For 4000 x 3000: 4000 at 1, 2000 at 2, 1000 at 4, so
        // the result is 1000 x 750. The sample size is always a power of two, which the decoder
        // honours exactly.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1600)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
