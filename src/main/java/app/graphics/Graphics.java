/*
 * Draws shapes, text and images onto one Android Canvas through a single shared Paint, using
 * integer coordinates and anchor bit flags that choose which point of an image or string lands at
 * (x, y). Color and font settings persist on the paint across calls, while line, rectangle and
 * text calls reset its fill or stroke style and anti-aliasing each time. translate keeps the
 * summed offset in fields so setClip can rebuild the clip through save and restore without losing
 * it. The no-argument constructor leaves canvas and paint null.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Stack;

public final class Graphics {

	static Matrix scratchMatrix = new Matrix();

	public static Stack stack = new Stack();

	public Canvas canvas;
	public Paint paint; // 画笔

	float[] matrixValues = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };

	private Font font; // 当前字体
	private char[] charBuffer;
	private RectF rect; // 方便画矩形
	private Path path;

	private int clipHeight;
	private int clipWidth;

	private int color;

	private int offsetX;
	private int offsetY;

	private int clipX;
	private int clipY;

	public Graphics() {
	}

	/**
	 * Clip size starts as the whole canvas; the font is stored but not applied to paint until
	 * setFont.
	 */
	public Graphics(Canvas canvas) {

		this.canvas = canvas;
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		font = Font.create(Font.FACE_DEFAULT, Font.STYLE_BOLD, Font.STYLE_DEFAULT);

		charBuffer = new char[1];
		rect = new RectF();
		path = new Path();
	}

	// 1 为描边，2 为抗锯齿填充，其余为填充
	private Paint preparePaint(int mode) {

		Paint paint = this.paint;

		paint.setAntiAlias(mode == 2);
		paint.setStyle((mode != 1) ? Paint.Style.FILL : Paint.Style.STROKE);

		return paint;
	}

	public final void setColor(int rgb) {

		// Alpha bits are discarded and full opacity forced, so 0x80FF0000 paints opaque red.
		color = (0xFFFFFF & rgb);
		paint.setColor(-16777216 | color);
	}

	public final void translate(int x, int y) {

		// Offsets are also summed into fields because setClip must re-apply them after restoring
		// the canvas.
		if ((x | y) != 0) {

			offsetX += x;
			offsetY += y;
			canvas.translate(x, y);
		}
	}

	public final void drawArc(int x, int y, int angle) {

		RectF rectf = new RectF(x, y, x + 54, y + 54);
		canvas.drawArc(rectf, 95, angle, true, paint);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {

		Paint paint = preparePaint(1);
		// The swap makes every line run from the smaller y to the larger, and the +0.5 puts the
		// one-pixel stroke on pixel centres.
		if (y1 <= y2) {
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
			tmp = x2;
			x2 = x1;
			x1 = tmp;
		}

		canvas.drawLine(x2 + 0.5F, y2 + 0.5F, x1 + 0.5F, y1 + 0.5F, paint);
	}

	public final void setFont(Font font) {

		if (font == null) {
			font = Font.getDefault();
		}
		this.font = font;
		font.applyTo(paint);
	}

	public final void drawImage(GameImage gameImage, int x, int y, int anchor) {

		Bitmap bitmap = gameImage.bitmap;

		// Bits 0x1/0x8 centre or right-align and 0x2/0x20 centre or bottom-align, with the later
		// check winning; a 40x30 bitmap anchored 0x1|0x20 at (100,100) has its top-left at
		// (80,70).
		int offsetX = 0;
		if ((anchor & 0x1) > 0) {
			offsetX = bitmap.getWidth() >> 1;
		}
		if ((anchor & 0x8) > 0) {
			offsetX = bitmap.getWidth();
		}
		int offsetY = 0;
		if ((anchor & 0x2) > 0) {
			offsetY = bitmap.getHeight() >> 1;
		}
		if ((anchor & 0x20) > 0) {
			offsetY = bitmap.getHeight();
		}
		canvas.drawBitmap(bitmap, x - offsetX, y - offsetY, paint);
	}

	public final void drawImageTransformed(GameImage gameImage, int srcX, int srcY, int srcWidth, int srcHeight, int transform,
			int offsetX, int offsetY) {

		// Returns without drawing when the source region would run past the bitmap's right or
		// bottom edge.
		if ((srcWidth > gameImage.bitmap.getWidth() - srcX) || (srcHeight > gameImage.bitmap.getHeight() - srcY)) {
			return;
		}

		Paint paint = this.paint;
		Matrix matrix = null;

		switch (transform) {

		case 1:
			matrix = new Matrix();
			matrix.postScale(1, -1, srcWidth >> 1, srcHeight >> 1);
			matrix.postTranslate(offsetX - srcX, offsetY + srcY);
			break;

		case 2:
			matrix = new Matrix();
			matrix.postScale(-1, 1, srcWidth >> 1, srcHeight >> 1);
			matrix.postTranslate(offsetX + srcX, offsetY - srcY);
			break;

		case 3:
			matrix = new Matrix();
			matrix.setRotate(180, srcWidth >> 1, srcHeight >> 1);
			matrix.postTranslate(offsetX + srcX, offsetY + srcY);
			break;

		case 4:
			matrix = new Matrix();
			matrix.setRotate(90, srcWidth >> 1, srcHeight >> 1);
			matrix.postScale(-1, 1, srcWidth >> 1, srcHeight >> 1);
			// For a 40x20 region, rotating about (20,10) spans x 10..30 and y -10..30, so shifting
			// by (-10, 10) puts the top-left back at (0,0).
			matrix.postTranslate(-((srcWidth - srcHeight) >> 1), -((srcHeight - srcWidth) >> 1));
			matrix.postTranslate(offsetX - srcY, offsetY - srcX);
			break;

		case 5:

			matrix = new Matrix();
			matrix.setRotate(90, srcWidth >> 1, srcHeight >> 1);
			matrix.postTranslate(-((srcWidth - srcHeight) >> 1), -((srcHeight - srcWidth) >> 1));
			matrix.postTranslate(offsetX + srcY, offsetY - srcX);
			break;

		case 6:

			matrix = new Matrix();
			matrix.setRotate(270, srcWidth >> 1, srcHeight >> 1);
			matrix.postTranslate(-((srcWidth - srcHeight) >> 1), -((srcHeight - srcWidth) >> 1));
			matrix.postTranslate(offsetX - srcY, offsetY + srcX);
			break;

		case 7:

			matrix = new Matrix();
			matrix.setRotate(270, srcWidth >> 1, srcHeight >> 1);
			matrix.postScale(-1, 1, srcWidth >> 1, srcHeight >> 1);
			matrix.postTranslate(-((srcWidth - srcHeight) >> 1), -((srcHeight - srcWidth) >> 1));
			matrix.postTranslate(offsetX + srcY, offsetY + srcX);
			break;
		}

		// Transform 0 draws the whole bitmap, shifted so source pixel (srcX, srcY) lands at
		// (offsetX, offsetY).
		if (transform == 0) {
			canvas.drawBitmap(gameImage.bitmap, offsetX - srcX, offsetY - srcY, paint);
		} else {
			canvas.drawBitmap(gameImage.bitmap, matrix, paint);
		}
	}

	public final void drawString(String text, int x, int y, int anchor) {

		int strLen = text.length();
		// Here centring (0x1) wins over right alignment (0x8) when both bits are set.
		if ((anchor & 0x9) != 0) {

			int textwidth = font.measureText(text, strLen);

			if ((anchor & 0x1) != 0) {
				x -= (textwidth >> 1);
			} else if ((anchor & 0x8) != 0) {
				x -= textwidth;
			}
		}

		Font font = this.font;

		// Bit 0x40 leaves y alone; otherwise 0x20 lifts it a full line and 0x2 half a line, then
		// the ascent turns the top edge into a baseline, e.g. line height 30, ascent 24, 0x20 at
		// y=100 gives baseline 94.
		if ((anchor & 0x40) == 0) {
			if ((anchor & 0x20) != 0) {
				y -= font.getLineHeight();
			} else if ((anchor & 0x2) != 0) {
				y -= (font.getLineHeight() >> 1);
			}
		}

		y += font.getAscent();

		Paint paint = preparePaint(2);
		canvas.drawText(text, 0, strLen, x, y, paint);
	}

	public final void drawPixels(int[] pixels, int stride, int width, int height) {

		// A new ARGB bitmap is built from the array on each call and drawn at the canvas origin.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, stride, 0, 0, width, height);
		canvas.drawBitmap(bitmap, 0, 0, paint);
	}

	public final void drawRoundRect(int x, int y, int height) {

		RectF rect = this.rect;
		// Width is fixed at 165 and corner radius at 5.
		rect.set(x + 0.5f, y + 0.5f, x + 165 + 0.5f, y + height + 0.5f);
		Paint paint = preparePaint(1);
		canvas.drawRoundRect(rect, 5, 5, paint);
	}

	public final void drawRect(int x, int y, int width, int height) {

		// The OR is negative if either size is negative, so nothing is drawn, and zero only when
		// both are zero, so a single pixel is drawn.
		int outside = width | height;
		if (outside < 0) {
			return;
		}

		if (outside == 0) { // 将点转换为 1x1 的矩形

			canvas.drawRect(x, y, x + 1, y + 1, preparePaint(1));

		} else if (width == 0) {

			drawLine(x, y, x, y + height);

		} else if (height == 0) {

			drawLine(x, y, x + width, y);

		} else {

			canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, preparePaint(1));
		}
	}

	public final void setRgbColor(int red, int green, int blue) {

		// Any component above 255 or below 0 leaves bits after the shift (red 256 gives 1), so
		// each channel must be 0-255.
		if (((red | green | blue) >> 8) != 0) {
			throw new IllegalArgumentException();
		}

		color = ((red << 16) | (green << 8) | blue);
		paint.setColor(-16777216 | color);
	}

	public final void fillRect(int x, int y, int width, int height) {

		canvas.drawRect(x, y, x + width, y + height, preparePaint(0));
	}

	public final void setClip(int x, int y, int width, int height) {

		// A negative width or height collapses the clip to empty.
		if ((width | height) < 0) {
			width = 0;
			height = 0;
		}

		try {

			// 先恢复上一次保存的裁剪状态
			if (canvas.getSaveCount() > 1) {
				canvas.restore();
			} else {
				// With no saved state yet, the translation is undone so the state saved next
				// carries no offset and later restores return to it.
				canvas.translate(-offsetX, -offsetY);
			}

			canvas.save();
			// Re-applying the offset after save keeps the translation across restores and puts the
			// clip rectangle in translated coordinates.
			canvas.translate(offsetX, offsetY);
			canvas.clipRect(x, y, x + width, y + height);

			clipX = x;
			clipY = y;
			clipWidth = width;
			clipHeight = height;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
