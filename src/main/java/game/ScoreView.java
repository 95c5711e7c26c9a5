/*
 * Draws the score and menu screen as an Android view: a background image cropped to fit, the
 * sorted player list with a status line, and, while the exit message is shown, a dimmed overlay
 * with banners. Layout changes call sizeChanged, which creates the UI helper on first use, resizes
 * it and rebuilds the cached background bitmap, so the helper must exist before onDraw reaches
 * DrawPlayerList. Touches are mapped from view pixels into game coordinates, 1000 units wide and
 * GameHelper.GAME_HEIGHT tall, and passed to the game state. The cached background is swapped and
 * drawn under a lock on the view.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.broukpytlik.neonbase.R;

import game.elements.Banner;

import java.util.Set;

public class ScoreView extends View implements View.OnTouchListener
{
	/**
	 * Full-view rectangle for the dim overlay, built lazily in onDraw and reset to null in
	 * sizeChanged so it picks up the new size.
	 */
	Rect rectView = null;

	Paint paintGameOver = null;
	Paint paintBanner = null;

	private ServerGameHelper.ServerUIHelper uiHelper = null;
	Rect viewRect = new Rect();
	private Bitmap backgroundBitmap = null;

	public ScoreView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		paintGameOver = new Paint();
		paintGameOver.setColor( 0x80ffffff );

		paintBanner = new Paint();
		paintBanner.setStyle( Paint.Style.FILL );
		// Skipping all-zero bounds and unchanged bounds keeps sizeChanged, which reallocates a
		// full-view bitmap, from running when nothing real has changed.
		this.addOnLayoutChangeListener( (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
		{
			// view is potentionally removed from UI
			if (left == 0 && top == 0 && right == 0 && bottom == 0) {
				return;
			}
			// view has not been changed
			if(left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
				return;
			}
			((ScoreView) v).sizeChanged();
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		CoreGame.activityUpdateUI();

		// convert view coordinates to game coordinates
		PointF touchPosition = new PointF(
			event.getX() * 1000.0F / v.getWidth(),
			GameHelper.GAME_HEIGHT * event.getY() / v.getHeight() );

		// For example, in a 500 pixel wide view a touch at x = 250 becomes 250 * 1000 / 500 = 500
		// game units.
		BaseGame.state().touchGameMenu(touchPosition, event.getAction());

		if (event.getAction() == MotionEvent.ACTION_UP )
		{
			BaseGame.state().setTouchTime( 0L );
		}
		return true;
	}

	/**
	 * Scales the banner rectangle from game units to pixels, fills it with the banner colour, then
	 * draws the banner's image inside it with its aspect ratio kept.
	 */
	void printBanner( Canvas canvas, Banner banner )
	{
		float bannerLeft = banner.bannerRect.left * getWidth() / 1000.0F;
		float bannerRight = banner.bannerRect.right * getWidth() / 1000.0F;
		float bannerTop = banner.bannerRect.top * getHeight() / GameHelper.GAME_HEIGHT;
		float bannerBottom = banner.bannerRect.bottom * getHeight() / GameHelper.GAME_HEIGHT;

		RectF bannerRect = new RectF( bannerLeft, bannerTop, bannerRight, bannerBottom );
		// Tall, narrow banners lose 20% of their height at the top and again at the bottom:
		// 100x200 pixels becomes 100x120.
		if ( bannerRect.width() < bannerRect.height() )
		{
			float diff = bannerRect.height() * 0.20f;
			bannerRect.top += diff;
			bannerRect.bottom -= diff;
		}

		paintBanner.setColor( banner.color );
		canvas.drawRect( bannerRect, paintBanner );

		Bitmap image = null;
		if ( banner.squareText != null && banner.squareText.getBitmapTexture() != null )
		{
			image = banner.squareText.getBitmapTexture().getBitmap();
		}
		if ( image != null && image.getWidth() > 0 && bannerRect.width() > 0 )
		{
			// keep aspect ratio
			float imageAspect = (float) image.getHeight() / image.getWidth();
			// if image is "higher" than rectangle
			if ( imageAspect < bannerRect.height() / bannerRect.width() )
			{
				float diff = bannerRect.height() - bannerRect.width() * imageAspect;
				diff /= 2;
				bannerRect.top += diff;
				bannerRect.bottom -= diff;
			}
			else // image is "wider" than rectangle
			{
				// text is immediatelly up to banner top/bottom edge, so "margin" it
				float diff = bannerRect.height() * 0.17f;
				bannerRect.top += diff;
				bannerRect.bottom -= diff;

				// now calculate diff from new height
				diff = bannerRect.height() / imageAspect;
				diff = ( bannerRect.width() - diff ) / 2;
				bannerRect.left += diff;
				bannerRect.right -= diff;
			}
			canvas.drawBitmap( image,
				new Rect( 0, 0, image.getWidth(), image.getHeight() ),
				bannerRect, paintBanner );
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		DrawOverlayBitmap( canvas );
		DrawPlayerList( canvas );

		if ( BaseGame.state().getShowExitGameMessage() )
		{
			if ( rectView == null )
				rectView = new Rect( 0, 0, getWidth(), getHeight() );

			// Black with alpha 0xC0, roughly 75% opaque, drawn over the player list.
			paintBanner.setColor( ( 0xC0 << 24 ) );
			canvas.drawRect( rectView, paintBanner );
			BaseGame.state().scoreViewPrintBanners( canvas, this );
		}
	}

	private void prepareBitmap()
	{
		// Without a size or a source image the method returns and any earlier bitmap stays in use.
		if ( getWidth() == 0 || getHeight() == 0 )
			return;

		if ( ServerGameHelper.getBitmapNY() == null )
			return;

		if ( backgroundBitmap != null )
		{
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}

		Bitmap srcImage = ServerGameHelper.getBitmapNY();
		Rect imageRect = new Rect( 0, 0, srcImage.getWidth(), srcImage.getHeight() );

		float viewAspect = (float) getWidth() / getHeight();
		float currentAspect = (float) srcImage.getWidth() / srcImage.getHeight();

		// A wider view keeps the full image width and takes a strip from the bottom: a 1000x1000
		// image in a 2:1 view gives top = 500. Otherwise equal widths are cut from both sides: a
		// 1000x500 image in a 1:1 view keeps columns 250 to 750.
		if ( viewAspect > currentAspect )
		{
			float neededHeight = srcImage.getWidth() / viewAspect;
			imageRect.top = imageRect.bottom - (int) neededHeight;
		}
		else
		{
			float neededWidth = srcImage.getWidth() - srcImage.getHeight() * viewAspect;
			imageRect.left += neededWidth / 2;
			imageRect.right -= neededWidth / 2;
		}
		Bitmap tmpBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas tmpCanvas = new Canvas( tmpBmp );
		tmpCanvas.drawBitmap( ServerGameHelper.getBitmapNY(), imageRect, new Rect( 0, 0, getWidth(), getHeight() ), null );

		// Published under the same lock that DrawOverlayBitmap draws under.
		synchronized (this)
		{
			backgroundBitmap = tmpBmp;
		}
	}

	public void sizeChanged()
	{
		if ( uiHelper == null )
		{
			uiHelper = (ServerGameHelper.ServerUIHelper) BaseGame.helper().createUIHelper();
		}

		rectView = null;
		uiHelper.sizeChanged(getWidth(), getHeight());
		viewRect.set( 0, 0, getWidth(), getHeight() );
		prepareBitmap();

		uiHelper.updateScoreViewBatteryRect(getWidth(), getHeight());
	}

	public void DrawOverlayBitmap( Canvas canvas )
	{
		synchronized (this)
		{
			if ( backgroundBitmap != null )
			{
				canvas.drawBitmap( backgroundBitmap, null, viewRect, paintGameOver );
			}
		}
	}

	public void DrawPlayerList( Canvas canvas )
	{
		Set<PlayerInfo> set = BaseGame.state().getSortedPlayers();

		String status = null;
		// Game over takes priority; a running game reports multiplayer or single mode by player
		// count; anything else reports ready.
		if ( BaseGame.state().isGameOver() )
			status = CoreGame.getString( R.string.game_gameover );
		else
			if ( BaseGame.state().isGameRunning() )
				if ( BaseGame.state().getPlayerList().size() > 1 )
				status = CoreGame.getString(R.string.game_server_running);
				else
					status = CoreGame.getString(R.string.game_server_single);
			else
				status = CoreGame.getString( R.string.game_server_ready );

		uiHelper.drawPlayerList(canvas, status, set );
	}
}
