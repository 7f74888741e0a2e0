/*
 * Displays one image file in a zoomable view. onCreate takes the path from the "file" intent
 * extra, reads its bytes with AppUtils.readFileBytes, decodes them and shows the Bitmap. Any
 * exception is printed and the screen keeps its layout.
 */
package cn.dalmevel.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class ImageDetailActivity extends AppCompatActivity {
    ZoomImageView m_ZoomImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        String m_Url=this.getIntent().getStringExtra("file");

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            byte[] m_Data = AppUtils.readFileBytes(m_Url);

            // Default Options decode at full size; BitmapFactory returns null for bytes it cannot
            // decode instead of throwing.
            Bitmap m_Bitmap = BitmapFactory.decodeByteArray(m_Data, 0, m_Data.length, options);
            m_ZoomImageView = (ZoomImageView) findViewById(R.id.zoom_image_view);
            m_ZoomImageView.setImageBitmap(m_Bitmap);
            m_ZoomImageView.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
