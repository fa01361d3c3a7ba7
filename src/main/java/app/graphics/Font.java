/*
 * Describes a font as face, style and size codes and converts it into Android Paint settings. A
 * static block prebuilds eight typefaces, plus the style bits each one lacks, and applyTo later
 * fakes those bits with bold text and skew. Each new font measures its ascent and line height once
 * on a shared scratch paint.
 */
package app.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class Font {

	private static float[] FONT_SIZES;

	public static int STYLE_DEFAULT = 0;
	public static int STYLE_PLAIN = 0;
	public static int STYLE_BOLD = 1;
	public static int STYLE_ITALIC = 2;
	public static int STYLE_UNDERLINE = 4;

	public static int SIZE_LARGE = 16;
	public static int SIZE_MEDIUM = 8;
	public static int SIZE_SMALL = 1;
	public static int SIZE_XLARGE = 24;

	public static int ALIGN_LEFT = 0;

	public static int FACE_DEFAULT = 0;
	public static int FACE_MONO = 64;
	public static int FACE_SANS = 32;

	private static Typeface[] TYPEFACES;
	private static byte[] SYNTHETIC_STYLES;

	static Paint scratchPaint;

	private static Font DEFAULT_FONT;

	static {

		Paint paint;

		// Indexed by sizeIndex >> 3, so size 0 and SIZE_SMALL give 22, SIZE_MEDIUM 18, SIZE_LARGE
		// 25 and SIZE_XLARGE 30.
		FONT_SIZES = new float[] { 22f, 18f, 25f, 30f };
		TYPEFACES = new Typeface[8];
		SYNTHETIC_STYLES = new byte[8];

		String familyName = null;
		// Entries 0-3 use the default family and entries 4-7 use monospace, with style bits i & 3.
		// The loop runs upward, so familyName stays "monospace" once bit 4 is set.
		for (int i = 0; i < 8; i++) {
			if ((i & 0x4) != 0)
				familyName = "monospace";
			TYPEFACES[i] = Typeface.create(familyName, i & 0x3);
			// Stores the requested bold/italic bits that the created typeface lacks, as requested
			// & ~actual; for example, asking for bold (1) from a family that comes back plain (0)
			// stores 1, so bold is faked.
			SYNTHETIC_STYLES[i] = (byte) (i & 0x3 & (byte) (TYPEFACES[i].getStyle() ^ 0xFFFFFFFF));
		}

		paint = new Paint();
		paint.setAntiAlias(true);
		scratchPaint = paint;

		DEFAULT_FONT = new Font(0, 0, 0);
	}

	private byte ascent;
	private byte family;
	private byte lineHeight;

	private byte sizeIndex;
	private byte style;

	private Font(int faceIndex, int fontStyle, int sizeIndex) {

		this.family = (byte) faceIndex;
		this.style = (byte) fontStyle;
		this.sizeIndex = (byte) sizeIndex;

		// scratchPaint is shared by every font, so it is locked while this font's settings are
		// applied and measured.
		synchronized (scratchPaint) {

			Paint paint;
			int rawAscent;
			paint = applyTo(scratchPaint);
			rawAscent = Math.round(paint.ascent());
			lineHeight = (byte) (Math.round(paint.descent()) - rawAscent);
			// Paint.ascent is negative above the baseline, so it is negated to a positive ascent,
			// and lineHeight spans ascent to descent; both are cut to a byte.
			ascent = ((byte) (rawAscent * -1));
		}
	}

	public static Font create(int faceIndex, int fontStyle, int sizeIndex) {

		if ((faceIndex != FACE_DEFAULT) && (faceIndex != FACE_SANS)
				&& (faceIndex != FACE_MONO))
			throw new IllegalArgumentException();

		// Only plain (0) or bold (1) passes; italic or underline bits throw.
		if ((fontStyle & 0xFFFFFFFE) != 0)
			throw new IllegalArgumentException();

		if ((sizeIndex != 0) && (sizeIndex != SIZE_SMALL) && (sizeIndex != SIZE_MEDIUM)
				&& (sizeIndex != SIZE_LARGE) && (sizeIndex != SIZE_XLARGE))
			throw new IllegalArgumentException();

		// The all-zero combination reuses the shared default, and every other valid combination
		// builds and measures a new Font.
		if ((faceIndex == FACE_DEFAULT) && (fontStyle == 0) && (sizeIndex == 0))
			return DEFAULT_FONT;

		return new Font(faceIndex, fontStyle, sizeIndex);
	}

	public static Font getDefault() {

		return DEFAULT_FONT;
	}

	public final int getAscent() {

		return ascent;
	}

	public final int getLineHeight() {

		return lineHeight;
	}

	public final int measureText(String text) {

		return measureText(text, text.length());
	}

	public final int measureText(String text, int length) {

		return Math.round(applyTo(scratchPaint).measureText(text, 0,
				length));

	}

	final Paint applyTo(Paint paint) {

		// Style bits 0-1 pick the style, and family bit 0x20 shifted right by 3 becomes bit 4, so
		// family 32 selects entries 4-7 while 0 or 64 select entries 0-3.
		int index = (this.style & 0x3) | ((this.family & 0x20) >> 3);

		byte syn = SYNTHETIC_STYLES[index];

		Typeface typeface = TYPEFACES[index];
		paint.setTypeface(typeface);
		paint.setTextSize(FONT_SIZES[(this.sizeIndex >> 3)]);
		paint.setFakeBoldText((syn & 1) != 0);
		paint.setTextSkewX((syn & 2) == 0 ? 0.0f : 0.25f);
		paint.setStrokeWidth(0.0f);

		return paint;
	}
}
