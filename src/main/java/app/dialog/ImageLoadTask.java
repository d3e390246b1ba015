/*
 * Downloads one image on a background thread and sets it on an ImageView on the main thread, as an
 * AsyncTask.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public    class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView;

    /**
     * 이미지뷰 설정.
     */
    public ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        Bitmap bitmap = null;
        try {
            // Only the first argument is read. A bad URL, a network error or undecodable data is
            // printed and yields a null bitmap.
            URL url = new URL(strings[0]);
            try (InputStream in = url.openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null result clears the image view.
        imageView.setImageBitmap(bitmap);
    }

}
