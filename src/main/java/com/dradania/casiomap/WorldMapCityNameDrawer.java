/*
 * Draws a city name label onto a Canvas: the text is centred on a point, an optional icon sits to
 * its left, and a slanted parallelogram background is drawn when the background colour has nonzero
 * alpha. The constructor converts the dp sizes for the chosen type into pixels once, using the
 * system display density. Colour, typeface and text size all live on one shared Paint, which
 * drawCityName reuses and recolours on every call, so drawing from several threads with one
 * instance would interfere.
 */
package com.dradania.casiomap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SizeF;

// 地図上に都市名ラベル（背景付き）を描画する
class WorldMapCityNameDrawer {

    // 描画サイズの種類
    public enum DrawerType {
        NORMAL,
        LARGE
    }

    // ＧＵＩパーツサイズ（ｄｐ単位）
    private static final float BASE_SIDE_HEIGHT = 13;                   // 名称描画領域の高さ
    private static final float BASE_SIDE_WIDTH = 7;                     // 名称描画領域の左右横幅
    private static final float BASE_SIDE_EDGE_WIDTH = 6;                // 名称描画領域左右無効領域横幅
    private static final float LARGE_BASE_SIDE_HEIGHT = 15;             // 名称描画領域（大）の高さ
    private static final float LARGE_BASE_SIDE_WIDTH = 7;               // 名称描画領域（大）の左右横幅
    private static final float LARGE_BASE_SIDE_EDGE_WIDTH = 6;          // 名称描画領域（大）左右無効領域横幅

    private final DrawerType mDrawerType;                               // ドローワータイプ
    private final float mBaseHeight;                                    // 名称描画領域の高さ
    private final float mBaseSideWidth;                                 // 名称描画領域の左右横幅
    private final float mBaseSideEdge;                                  // 名称描画領域左右無効領域横幅

    /**
     * The default 0 has zero alpha, so no background is drawn until a colour with a nonzero alpha
     * byte is set.
     */
    private int mBaseColor = 0;                                         // 背景色
    private int mTextColor = Color.WHITE;                               // テキストカラー
    private Paint mPaint = new Paint();                                 // 塗りつぶし／描画設定に使用する Paint オブジェクト

    public WorldMapCityNameDrawer(DrawerType drawerType) {
        mDrawerType = drawerType;

        // The fields are final, so pixel sizes are fixed at construction from the system density.
        // Example at density 2.0: NORMAL gives a height of 26px and LARGE gives 30px. Both get a
        // 14px side width and a 12px slant, since only the height differs between the types.
        float density = Resources.getSystem().getDisplayMetrics().density;

        if (mDrawerType == DrawerType.LARGE){
            mBaseSideWidth = LARGE_BASE_SIDE_WIDTH * density;
            mBaseSideEdge = LARGE_BASE_SIDE_EDGE_WIDTH * density;
            mBaseHeight = LARGE_BASE_SIDE_HEIGHT * density;
        }else{
            mBaseSideWidth = BASE_SIDE_WIDTH * density;
            mBaseSideEdge = BASE_SIDE_EDGE_WIDTH * density;
            mBaseHeight = BASE_SIDE_HEIGHT * density;
        }

        // The same Paint later draws both the background path and the text, so this style and the
        // anti-aliasing apply to both.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
    }

    public int getBaseColor(){
        return mBaseColor;
    }

    public void setBaseColor(int color){
        mBaseColor = color;
    }

    public void setTextColor(int color){
        mTextColor = color;
    }

    public int getTextColor(){
        return mTextColor;
    }

    public Typeface getTypeface(){
        return mPaint.getTypeface();
    }

    public void setTypeface(Typeface typeface){
        mPaint.setTypeface(typeface);
    }

    public float getTextSize(){
        return mPaint.getTextSize();
    }

    public void setTextSize(float textSize){
        mPaint.setTextSize(textSize);
    }

    public void drawCityName(Canvas canvas, String name, float x, float y) {
        drawCityName(canvas, name, x, y, null, new SizeF(0, 0), 0);
    }

    // 名称の左側にアイコンを置き、(x, y) を名称の中央下端として描画する
    public void drawCityName(Canvas canvas, String name, float x, float y, Bitmap icon, SizeF iconSize, float iconMargin){
        // Without an icon, the size and margin are forced to zero, so values passed by the caller
        // cannot widen the label.
        if (icon == null){
            iconSize = new SizeF(0, 0);
            iconMargin = 0;
        }
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        final float nameWidth = mPaint.measureText(name);
        // The icon and margin widen only the left side, while the text stays centred on x.
        // Example: text 100, side width 14, icon 20 and margin 4 give width 152, left x-88 and
        // right x+64.
        final float baseWidth = nameWidth + mBaseSideWidth * 2 + iconSize.getWidth() + iconMargin;
        final float baseHeight = mBaseHeight;

        float left   = x - (nameWidth / 2) - mBaseSideWidth - iconSize.getWidth() - iconMargin;
        float top    = y - baseHeight;
        float right  = left + baseWidth;
        float bottom = top + baseHeight;
        // The baseline is raised from y by half of (height - textSize + descent). Example: height
        // 26, size 20 and descent 5 put it at y-5.5.
        float texty  = y - ((baseHeight - mPaint.getTextSize() + fontMetrics.descent) / 2);

        RectF baseRect = new RectF(left, top, right, bottom);

        // 背景色が透明でなければ平行四辺形の背景を描画する
        if ((mBaseColor & 0xFF000000) != 0) {
            mPaint.setColor(mBaseColor);
            Path path = new Path();

            // The top edge starts mBaseSideEdge right of left, and the bottom edge stops
            // mBaseSideEdge short of right, so both sides lean the same way inside baseRect.
            path.moveTo(baseRect.left + mBaseSideEdge, baseRect.top);
            path.lineTo(baseRect.right, baseRect.top);
            path.lineTo(baseRect.right - mBaseSideEdge, baseRect.bottom);
            path.lineTo(baseRect.left, baseRect.bottom);
            path.close();

            canvas.drawPath(path, mPaint);
        } else {
            // Without a background, the baseline moves by textSize + ascent, and ascent is
            // negative. Example: size 20 and ascent -18 lower the baseline by 2.
            texty += ((mPaint.getTextSize() + fontMetrics.ascent));
        }

        mPaint.setColor(mTextColor);

        final float textWidth = mPaint.measureText(name);
        canvas.drawText(name, x - (textWidth / 2f), texty, mPaint);

        if (icon != null){
            // The icon starts after the left padding, which leaves exactly iconMargin before the
            // text, and it is centred vertically in the label. The whole bitmap is scaled into
            // iconRect, and the null Paint means mTextColor is not applied to it.
            float iconLeft = baseRect.left + mBaseSideWidth;
            float iconTop = baseRect.top + ((baseRect.height() - iconSize.getHeight()) / 2);

            RectF iconRect = new RectF(
                iconLeft,
                iconTop,
                iconLeft + iconSize.getWidth(),
                iconTop + iconSize.getHeight()
            );

            Rect sourceRect = new Rect(
                0,
                0,
                icon.getWidth(),
                icon.getHeight()
            );

            canvas.drawBitmap(icon, sourceRect, iconRect, null);
        }
    }
}
