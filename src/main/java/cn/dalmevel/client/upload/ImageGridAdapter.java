/*
 * Feeds a grid with one square image cell per answer photo, followed by one cell that shows an add
 * drawable. getCount is images.size() + 1. With three photos, positions 0 to 2 decode files and
 * position 3 shows the add icon, and getItem returns null for that last cell.
 */
package cn.dalmevel.client.upload;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.R;
import cn.dalmevel.client.UploadPaperAnswerActivity;

/**
 * The answer photos of a paper in a grid, each read from answerapp/images/<name>.jpg, followed by
 * one cell that adds a photo.
 */
public class ImageGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list is held by reference, not copied. Changes the caller makes to it appear
     * once the grid is told its data changed.
     */
    private final List<UploadPaperAnswerActivity.AnswerImage> images;

    public ImageGridAdapter(Context context, List<UploadPaperAnswerActivity.AnswerImage> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < images.size() ? images.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView. Size and scale type are set
        // again each time, because a recycled cell may have shown either a photo or the add icon.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        int size = AppUtils.dpToPx(100, context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (position < images.size()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of the width and height, which is a sixteenth
            // of the pixels. If the file is missing or unreadable, decodeFile returns null and the
            // cell is left empty.
            options.inSampleSize = 4;
            view.setImageBitmap(BitmapFactory.decodeFile(AppUtils.getRootPath(context) + "/answerapp/images/"
                    + images.get(position).imageName + ".jpg", options));
        }
        else {
            view.setImageResource(R.drawable.zsetadd);
        }
        return view;
    }
}
