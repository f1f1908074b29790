/*
 * Makes a bitmap of a fixed size from a source image. calculateSrcRect picks the centred region of
 * the source that has the target's aspect ratio. createScaledBitmap draws that region scaled into
 * a rounded-rectangle mask and then strokes an optional border over it. Only the new bitmap is
 * written; the source is only read.
 */
package trak.spotem.location.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Scales a bitmap into a new one of a given size, with rounded corners and an optional border.
 * The source bitmap is left as it is; the caller recycles it when done.
 */
public class ImageUtils {

	/** CROP fills the whole target and cuts the source's overflow equally from both sides. */
	public static enum ScalingLogic {
		CROP
	}

	/**
	 * Returns a new ARGB_8888 bitmap of dstWidth x dstHeight. The corners of the drawn image are
	 * rounded with a radius of cornerPx, and a white border of borderPx is drawn inside its edge
	 * when borderPx is above 0.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic, int borderPx, int cornerPx) {
		Rect srcRect = calculateSrcRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight);
		Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);

		// ARGB_8888 keeps an alpha channel, so the area outside the rounded corners stays
		// transparent.
		Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		RectF frame = new RectF(dstRect);

		// The rounded shape is drawn first; SRC_IN then keeps the image only where the shape is.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		// The same radius is used for x and y; a cornerPx of 0 gives square corners.
		canvas.drawRoundRect(frame, cornerPx, cornerPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setFilterBitmap(true);
		// Filtering smooths the image when the source region is scaled up or down into dstRect.
		canvas.drawBitmap(src, srcRect, dstRect, paint);

		if (borderPx > 0) {
			// The stroke is centred on its path, so the path is inset by half the border width.
			Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderPx);
			// Example: borderPx 4 gives an inset of 2, so the stroke covers 0..4 px from each edge
			// and stays fully inside the bitmap.
			float inset = borderPx / 2f;
			RectF borderFrame = new RectF(frame.left + inset, frame.top + inset, frame.right - inset, frame.bottom - inset);
			canvas.drawRoundRect(borderFrame, cornerPx, cornerPx, borderPaint);
		}
		return scaledBitmap;
	}

	/** The part of the source to draw: the centred part with the target's aspect ratio. */
	private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		final float srcAspect = (float) srcWidth / (float) srcHeight;
		final float dstAspect = (float) dstWidth / (float) dstHeight;

		// The source is wider than the target, so full height is kept and width is cut. Example:
		// 400x300 into 100x100 gives width 300 and left 50, so the region is (50,0,350,300).
		if (srcAspect > dstAspect) {
			final int srcRectWidth = (int) (srcHeight * dstAspect);
			final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
			return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
		} else {
			// The source is as wide or narrower, so full width is kept and height is cut. Example:
			// 300x400 into 100x100 gives height 300 and top 50, so the region is (0,50,300,350).
			final int srcRectHeight = (int) (srcWidth / dstAspect);
			final int srcRectTop = (srcHeight - srcRectHeight) / 2;
			return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
		}
	}
}
