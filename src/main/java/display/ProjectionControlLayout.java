/*
 * Splits its bounds into four rectangles on every layout pass and places its first four children
 * in them by index. A wider-than-tall area becomes a left column of stacked panels plus a right
 * area. Any other area becomes horizontal bands stacked top to bottom. How much space each panel
 * gets is read at layout time from the game state, presentation mode, polygon draw mode and the
 * log-visibility setting. Children are first measured at the full size, and each layout pass ends
 * by clearing the activity's main-layout update flag.
 */
package display;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.BaseActivity;
import app.BaseApplication;

import game.BaseGame;
import game.GameHelper;

/**
 * Custom layout class for controlling projection window ratios depending
 * on what is displayed at the moment. It controls which part of the screen is
 * taken as the layout for the remote/secondary screen and how big the area is
 * for showing the log.
 */
public class ProjectionControlLayout extends ViewGroup
{
    /**
     * Recomputed in every onLayout call: child 0 gets primaryRect, child 1 secondaryRect, child 2
     * tertiaryRect, child 3 footerRect, and any later child reuses primaryRect.
     */
    private Rect primaryRect   = new Rect();
    private Rect secondaryRect = new Rect();
    private Rect tertiaryRect  = new Rect();
    private Rect footerRect    = new Rect();
    private final Rect layoutRect  = new Rect();

    public ProjectionControlLayout(Context context) {
        super(context);
    }

    public ProjectionControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProjectionControlLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Determine the width of the screen
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        // The local screen is shown unless a remote player's game is running or over
        boolean localScreenVisible = (!BaseGame.state().isGameRunning() && !BaseGame.state().isGameOver())
                || BaseGame.state().isLocalPlayer();

		layoutRect.set(l, t, r, b);

		float aspectRatio = (layoutRect.width() / (float) layoutRect.height());
        float logRatio = 0f;

        if (aspectRatio > 1.f)
		{
            float leftRightRatio = .5f;
            boolean showLeftScreen, showDrawScreen, showRightScreen;

            // leftRightRatio is the left column's share of the width. In presentation mode a
            // running remote-player game sets it to 0, so secondaryRect takes the whole area;
            // otherwise the left half is the column and the right half is secondaryRect.
            if (BaseGame.activity().isPresentation()) {
                showLeftScreen = true;
                showDrawScreen = false;
                if (!BaseGame.state().isGameRunning() ||
                    BaseGame.state().isLocalPlayer()) {
                    showRightScreen = false;
                } else {
                    leftRightRatio = 0f;
                    showRightScreen = true;
                }
            } else if (!BaseGame.state().isGameRunning()) {
                if (BaseGame.isPolygonDrawModeEnabled()) {
                    leftRightRatio = .4f;
                    showLeftScreen = false;
                    showDrawScreen = true;
                } else {
                    showLeftScreen = true;
                    showDrawScreen = false;
                }
                showRightScreen = false;
            } else {
                leftRightRatio = .3f;
                showLeftScreen = false;
                showDrawScreen = false;
                showRightScreen = !BaseGame.state().isLocalPlayer();
            }

			int primaryWidth = (int)(layoutRect.width() * leftRightRatio);
            // The log strip takes 13% of the height only outside presentation mode: height 1000
            // gives logHeight 130 and screenHeight 870. Otherwise logHeight is 0 and screenHeight
            // is the full height.
            if (BaseApplication.enableLogVisibility && !BaseGame.activity().isPresentation()) {
                logRatio = .13f;
            }
            int logHeight = (int)(layoutRect.height() * logRatio);
            float screenHeight = (1f - logRatio) * layoutRect.height();

            if (showLeftScreen) {
                // With no right screen, primaryHeight is logHeight, so primaryRect is the log
                // strip, tertiaryRect shrinks to zero height below it and footerRect fills the
                // rest of the column.
                int primaryHeight = showRightScreen ? layoutRect.height() : logHeight;
                primaryRect.set(l, t, primaryWidth + l, t + primaryHeight);
                tertiaryRect.set(l, t + primaryHeight, primaryWidth + l, t + primaryHeight);
                footerRect.set(l, t + primaryHeight, primaryWidth + l, b);
                secondaryRect.set(primaryWidth + l, t, r, b);
            } else if (showDrawScreen) {
                primaryRect.set(l, t, primaryWidth + l, t + logHeight);
                secondaryRect.set(l, t + logHeight, primaryWidth + l, t + logHeight);
                footerRect.set(l, t + logHeight, primaryWidth + l, b);
                tertiaryRect.set(primaryWidth + l, t, r, b);
            } else {
                // A local game splits the column below the log strip into two halves: height 1000
                // with logHeight 130 gives secondaryBottom 435 + 130 = 565. A remote game gives
                // secondaryRect the full height and footerRect none.
                int secondaryBottom = showRightScreen ? layoutRect.height() : (int)(screenHeight / 2f) + logHeight;
                primaryRect.set(l, t, primaryWidth + l, t + logHeight);
                secondaryRect.set(l, t + logHeight, primaryWidth + l, t + secondaryBottom);
                footerRect.set(l, t + secondaryBottom, primaryWidth + l, b);
                tertiaryRect.set(primaryWidth + l, t, r, b);
            }
        }
		else
        {
			// Multiplies before the integer division, so the controls band is width * GAME_HEIGHT
			// / 1000, truncated.
			int controlsHeight = layoutRect.width() * GameHelper.GAME_HEIGHT / 1000;
            int landscapeHeight = controlsHeight + (int)(layoutRect.height() * .0f);
            if (landscapeHeight > layoutRect.height() * .80f) {
                landscapeHeight = layoutRect.height();
            }

            // The three margins are offsets from the top: primary lies above margin1, secondary
            // runs to margin2, tertiary to margin3, and footer from margin3 to the bottom.
            int margin1, margin2, margin3;
            if (BaseGame.activity().isPresentation()) {
                margin1 = (int) (layoutRect.height() * .0f);
                if (localScreenVisible) {
                    // A visible local screen leaves a controlsHeight strip at the bottom for
                    // footerRect, because margin3 equals margin2; otherwise secondaryRect fills
                    // the whole height.
                    margin2 = layoutRect.height() - controlsHeight;
                } else {
                    margin2 = layoutRect.height();
                }
                margin3 = margin2;
            }
            else if (localScreenVisible) {
                margin1 = (int) (layoutRect.height() * .0f * .666); // TOP
                boolean polygonDrawMode;
                // Below an aspect ratio of .53 only the polygon draw flag counts; wider areas also
                // treat a running single-player game as polygon draw mode.
                if (aspectRatio < .53) {
                    polygonDrawMode = BaseGame.isPolygonDrawModeEnabled();
                } else {
                    polygonDrawMode = (BaseGame.state().isGameRunning() && BaseGame.state().isSinglePlayer())
                            || BaseGame.isPolygonDrawModeEnabled();
                }
                if (BaseGame.state().isGameOver()) {
                    // logRatio is only set in the landscape branch, so it is 0 here and polygon
                    // draw mode puts margin2 at margin1.
                    float ratio = !polygonDrawMode ? .333f : logRatio;
                    margin2 = (int) (layoutRect.height() * ratio) + margin1;
                    margin3 = controlsHeight + margin2;     // BALL at fixed section
                    if (margin3 > layoutRect.height() * .777f) {
                        margin3 = (int) (layoutRect.height() * .777f);
                    }
                } else {
                    float ratio = !polygonDrawMode ? .2f : logRatio;
                    margin2 = (int) (layoutRect.height() * ratio) + margin1;
                    // Height 1600 with ratio .2 gives margin2 320; a controlsHeight of 900 would
                    // give 1220, which is clamped to 1120.
                    margin3 = controlsHeight + margin2;     // BALL at fixed section
                    if (margin3 > layoutRect.height() * .7f) {
                        margin3 = (int) (layoutRect.height() * .7f);
                    }
                }
            }
            else {
                margin1 = (int) (layoutRect.height() * .0f);
                // The controls band sits at the very bottom and footerRect has zero height.
                margin3 = layoutRect.height();
                margin2 = margin3 - controlsHeight;
            }

            primaryRect.set(l, t, r, t + margin1);
            secondaryRect.set(l, t + margin1, r, t + margin2);
            tertiaryRect.set(l, t + margin2, r, t + margin3);
            footerRect.set(l, t + margin3, r, b);
		}

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// GONE children keep their index, so the rectangle a child gets depends on its
			// position, not on how many visible siblings come before it.
			if (child.getVisibility() != GONE) {

				final Rect childRect;

				switch (i) {
					case 0:
						childRect = primaryRect;
						break;

					case 1:
						childRect = secondaryRect;
						break;

					case 2:
						childRect = tertiaryRect;
						break;

					case 3:
						childRect = footerRect;
						break;

					default:
						childRect = primaryRect;
						break;
				}

				child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
			}
		}

		synchronized (BaseGame.activity()) {
            BaseActivity.setUpdateMainLayout(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each child is measured EXACTLY at this layout's full size, not at the smaller rectangle
        // onLayout later assigns to it.
        final int width  = MeasureSpec.makeMeasureSpec(getMeasuredWidth() , MeasureSpec.EXACTLY);
        final int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
