/*
 * Draws a list of AirCardInfo and handles taps on them. setCardInfoVOs stores the list, colours
 * each card's circle paint and gives every card the one shared CardPopWindow. draw projects any
 * unprojected positions once, then on each frame converts them to screen pixels and works out each
 * card's bounds (the dot, plus the label when it is labelled). It stores the bounds and a shown
 * flag on the card and paints only the visible cards. hitTest and onSingleTapConfirmed read the
 * bounds and flags left by the last draw.
 */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import cn.quasaro.map.AirCardInfo;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.infowindow.CardPopWindow;

/**
 * Draws air-quality cards: a coloured dot at each station and, when the zoom reaches the card's
 * threshold or the card was tapped, a label above it with the value on the card colour and the
 * station name beside it. Tapping a card opens the shared CardPopWindow with its details.
 */
public class AirCardMarker extends Overlay {

    List<AirCardInfo> cardInfoVOs = new ArrayList<AirCardInfo>();
    private CardPopWindow mInfoWindow;
    /**
     * Number of leading cards whose projected pixels are already stored. precomputePoints resumes
     * from this count, and setCardInfoVOs sets it back to 0 so that a new list is projected on the
     * next draw.
     */
    private int mPointsPrecomputed;
    private final int radius;
    private final int padding;
    private Paint textPaint = new Paint();
    private Paint boxPaint = new Paint();

    public AirCardMarker(MapView mapView) {
        mInfoWindow = new CardPopWindow(mapView);
        float density = mapView.getContext().getResources().getDisplayMetrics().density;
        // Sizes are in pixels from dp. For example, density 2 gives a radius of 10 and padding of
        // 6.
        radius = (int) (5 * density);
        padding = (int) (3 * density);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12 * density);
        boxPaint.setAntiAlias(true);
        boxPaint.setStrokeWidth(1);
    }

    public void setCardInfoVOs(List<AirCardInfo> cardInfoVOs) {
        this.cardInfoVOs = cardInfoVOs;
        mPointsPrecomputed = 0;
        for (AirCardInfo vo : cardInfoVOs) {
            vo.getPaintCircle().setColor(vo.getColor());
            vo.getPaintCircle().setAntiAlias(true);
            vo.setInfoWindow(mInfoWindow);
        }
    }

    /** Projects once the cards not yet projected; point keeps the zoom-free projected pixels. */
    protected void precomputePoints(Projection pj) {
        while (mPointsPrecomputed < cardInfoVOs.size()) {
            AirCardInfo vo = cardInfoVOs.get(mPointsPrecomputed);
            pj.toProjectedPixels(vo.getPosition(), vo.getPoint());
            mPointsPrecomputed++;
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        final Projection pj = mapView.getProjection();
        precomputePoints(pj);
        Rect screenRect = pj.getIntrinsicScreenRect();
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Ascent is negative, so descent − ascent is the full height of a line of text.
        int textHeight = fm.descent - fm.ascent;

        // In list order, so later cards (the higher values) are drawn on top.
        for (AirCardInfo vo : cardInfoVOs) {
            // Converted on each frame so the dot follows the current zoom and scroll; the card's
            // positionPixel is reused as the output point.
            Point p = pj.toPixelsFromProjected(vo.getPoint(), vo.getPositionPixel());
            Rect bounds = new Rect(p.x - radius, p.y - radius, p.x + radius, p.y + radius);
            boolean labelled = mapView.getZoomLevel() >= vo.getThreshold() || vo.isClickedToShown();
            int descWidth = 0, titleWidth = 0, left = 0, bottom = p.y - radius;
            if (labelled) {
                descWidth = (int) textPaint.measureText(vo.getDescription()) + 2 * padding;
                titleWidth = (int) textPaint.measureText(vo.getTitle()) + 2 * padding;
                // The label is centred over the dot, with the value box first and the name box
                // after it. Example: p.x = 500, descWidth 40 and titleWidth 80 give left 440,
                // value 440–480 and name 480–560.
                left = p.x - (descWidth + titleWidth) / 2;
                // Growing the bounds to cover the label makes taps on the label hit the card. It
                // also keeps a card drawn when only its label is on screen.
                bounds.union(left, bottom - textHeight - 2 * padding, left + descWidth + titleWidth, bottom);
            }
            vo.setBounds(bounds);
            // The shown flag culls off-screen cards here and also limits hitTest to cards that
            // were drawn.
            vo.setShown(Rect.intersects(bounds, screenRect));
            if (!vo.isShown())
                continue;

            canvas.drawCircle(p.x, p.y, radius, vo.getPaintCircle());
            if (labelled) {
                int top = bottom - textHeight - 2 * padding;
                // Placing the baseline padding plus descent above the box bottom leaves descenders
                // a padding's room from the box edge.
                int baseline = bottom - padding - fm.descent;
                canvas.drawRect(left, top, left + descWidth, bottom, vo.getPaintCircle());
                // One paint is reused to fill the name box white and then outline it in the card
                // colour.
                boxPaint.setStyle(Paint.Style.FILL);
                boxPaint.setColor(Color.WHITE);
                canvas.drawRect(left + descWidth, top, left + descWidth + titleWidth, bottom, boxPaint);
                boxPaint.setStyle(Paint.Style.STROKE);
                boxPaint.setColor(vo.getColor());
                canvas.drawRect(left + descWidth, top, left + descWidth + titleWidth, bottom, boxPaint);
                textPaint.setColor(Color.WHITE);
                canvas.drawText(vo.getDescription(), left + padding, baseline, textPaint);
                textPaint.setColor(Color.BLACK);
                canvas.drawText(vo.getTitle(), left + descWidth + padding, baseline, textPaint);
            }
        }
    }

    /** hit test in screen coordinates against the last drawn frame, topmost card first
     * @return -1 if no card hit */
    public int hitTest(MotionEvent event, MapView mapView) {
        Rect screenRect = mapView.getProjection().getIntrinsicScreenRect();
        // Offsetting by screenRect puts the view-relative touch into the same space as the stored
        // bounds, which draw checked against that same rect.
        int x = screenRect.left + (int) event.getX();
        int y = screenRect.top + (int) event.getY();
        // Searching from the end matches draw order, so the card painted on top wins the hit.
        for (int i = cardInfoVOs.size() - 1; i >= 0; i--) {
            AirCardInfo vo = cardInfoVOs.get(i);
            if (vo.isShown() && vo.getBounds().contains(x, y))
                return i;
        }
        return -1;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        int touched = hitTest(event, mapView);
        if (touched < 0)
            return false;
        AirCardInfo vo = cardInfoVOs.get(touched);
        // A tapped card keeps its label at any zoom.
        vo.setClickedToShown(true);
        CardPopWindow window = vo.getInfoWindow();
        // The time, when present, goes on a second line under the popup title.
        window.getTitle().setText(vo.getPopTime() == null ? vo.getPopTitle() : vo.getPopTitle() + "\n" + vo.getPopTime());
        window.getDescription().setText(vo.getPopValue());
        window.setColor(vo.getColor());
        window.setData(vo.getData());
        window.setOnClickListener(vo.getListener());
        // The −radius offset anchors the popup at the top of the dot.
        window.open(this, vo.getPosition(), 0, -radius);
        // Forces a redraw so the tapped card's label appears right away.
        mapView.invalidate();
        return true;
    }
}
