/*
 * Full-screen view that paints the loading screen: a black background, the game title centred at
 * 30% of the height and the current Progress description centred at 70%. setProgress stores the
 * step and requests a redraw through postInvalidate, so it can be called from the loader thread.
 */
package app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import game.GameHelper;

/**
 * Canvas for LoaderActivity
 */
public class LoaderView extends View {

    private LoaderActivity.Progress progress = LoaderActivity.Progress.NONE;

    private final GameHelper helper = new GameHelper();
    private final GameHelper.UIHelper uiHelper = helper.createUIHelper();

    public LoaderView(Context context) {
        super(context);
        // The view has no size yet, so this passes zero width and height; onSizeChanged supplies
        // the real size once layout runs.
        uiHelper.sizeChanged(getWidth(), getHeight());
    }

    public LoaderActivity.Progress getProgress() {
        return progress;
    }

    public synchronized void setProgress(LoaderActivity.Progress progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        uiHelper.sizeChanged(getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.BLACK);

        uiHelper.drawGameTitle(canvas, getWidth() / 2.0f, getHeight() * 0.30f, uiHelper.paintBold, 177.0f);

        // The bold paint is set to 43 here, after the title call, for the progress text.
        uiHelper.paintBold.setTextSize(43.0f);
        uiHelper.drawBigText(canvas, progress.getDescription(), getWidth() / 2.0f, getHeight() * 0.70f, 2.15f, 0, 0xFF00E0A0, 0xFF000000, 0);
    }
}
