/*
 * Decodes the whole picture file at full size on the calling thread, then sets the resulting
 * bitmap on the given view.
 */
package am.ostre;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows pictures already downloaded to the device's storage.
 */
public class ImageLoader {

	/**
	 * Shows the picture stored at path in view; a file that can't be decoded leaves the view as it was.
	 */
	public void sdLoad(String path, ImageView view) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}
}
