/*
 * Wraps an Android Bitmap as a game image, created either blank in white RGB_565 at a given size
 * or decoded from an app asset.
 */
package app.graphics;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvator.thor5.GameActivity;

import java.io.IOException;
import java.io.InputStream;

public final class GameImage {

	public final Bitmap bitmap;

	private GameImage(Bitmap bitmap) {
		
		this.bitmap = bitmap;
	}

	public static GameImage create(int width, int height) {
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.eraseColor(0xFFFFFFFF);
		return new GameImage(bitmap);
	}

	public static GameImage load(String filename) throws IOException {
		
		// Every slash is dropped before lookup, so "/hero.png" opens asset "hero.png" and
		// "img/a.png" opens "imga.png".
		filename = filename.replace("/", "");
		AssetManager am = GameActivity.getInstance().getResources().getAssets();
		InputStream open = am.open(filename);
		Bitmap decodeStream = BitmapFactory.decodeStream(open);
		return new GameImage(decodeStream);
	}

}
