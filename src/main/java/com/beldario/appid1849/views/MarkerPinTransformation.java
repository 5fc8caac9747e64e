package com.beldario.appid1849.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Shapes a marker picture into a map pin: the picture with rounded corners (a circle once the
 * radius reaches half its size) inside a border of the given colour, above a point whose tip is
 * the bottom centre of the result.
 */
public class MarkerPinTransformation implements Transformation {
    private final int radius;
    private final int margin;
    private final int borderColor;

    public MarkerPinTransformation(int radius, int margin, int borderColor) {
        this.radius = radius;
        this.margin = margin;
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Example: a 100×100 source with radius 40 and margin 5 gives border 5, tail 25, r =
        // min(40, 45) = 40 and a 100×125 result.
        int border = Math.max(2, w / 20);
        int tail = w / 4;
        // Capped at half the framed size, so a large radius gives a circle rather than overlapping
        // corners.
        float r = Math.min(radius, Math.min(w, h) / 2f - margin);
        Bitmap pin = Bitmap.createBitmap(w, h + tail, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(borderColor);
        canvas.drawRoundRect(new RectF(margin, margin, w - margin, h - margin), r, r, borderPaint);
        Path point = new Path();
        // The triangle spans tail on each side of the centre. It starts tail above the frame's
        // bottom so it overlaps the frame, and its tip is the result's last row.
        point.moveTo(w / 2f - tail, h - margin - tail);
        point.lineTo(w / 2f + tail, h - margin - tail);
        point.lineTo(w / 2f, h + tail);
        point.close();
        canvas.drawPath(point, borderPaint);

        Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader draws the source unscaled at its own coordinates, so the inner rectangle
        // shows the matching part of the picture.
        picture.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Inset and radius both shrink by border, so the coloured ring keeps the same width along
        // the corners.
        canvas.drawRoundRect(new RectF(margin + border, margin + border, w - margin - border, h - margin - border),
                r - border, r - border, picture);
        // Picasso requires the input to be recycled when a new bitmap is returned.
        source.recycle();
        return pin;
    }

    @Override
    public String key() {
        // Every parameter is part of the key, so Picasso's cache never reuses a pin drawn with
        // other values.
        return "pin(" + radius + "," + margin + "," + borderColor + ")";
    }
}
