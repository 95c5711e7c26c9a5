/*
 * Runs a rectangular room placed in one cell of a 3x3 screen grid picked by getFreeRoomArea, which
 * keeps the last cell in a static field so the next room never gets the same one.
 * gameStepInitialize spawns the barman on the area border with a home in the top 30% and registers
 * a background rectangle with the scene, which gameStepDone removes again. Food tiles form a 9x4
 * grid placed between a third and two thirds of the height. Drinkers start on the border with a
 * home in the bottom 40%.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.BaseActivity;
import app.BaseApplication;
import app.CoreApplication;

import game.GameHelper;
import game.NeonGame;
import game.NeonSpriteFactory;

public class RectangleRoom
        extends Room
{
    // background object
    private BackgroundRectangle background = null;

    // tile placement
    private int tilesX = 9;
    private int tilesY = 4;
    private int tilesCount;
    {
        // Instance initializer, run before the constructor body: 9*4 = 36 food tiles.
        tilesCount = tilesX*tilesY;
    }
    /**
     * Last grid cell handed out, shared by all instances; it stays -1 until the first room is
     * built.
     */
    private static int areaNo = -1;
    
	public RectangleRoom()
	{
        setArea(getFreeRoomArea());
        setName("rect-room");
	}
    
	@Override
	public void gameStepInitialize()
	{
		super.gameStepInitialize();
        
		// new barman
		ComputerBarman barman = (ComputerBarman) NeonSpriteFactory.CreateBarman(this);
        PointF position = NeonGame.game().placeInRectBorder(getArea(), barman.getSize(), 0);
        barman.setPosition(position);
        // barman walks to a home position
        RectF homeRect = new RectF(getArea());
        // The barman's home is a random point in the top 30% of the area.
        homeRect.bottom = homeRect.top + 0.3f*homeRect.height();
        PointF home = NeonGame.game().placeInRect(homeRect, barman.getSize(), 0);
        barman.setHome(home);
        barman.goHome();
        
        barman.setDistanceFade(1);
		this.addChild(barman);

		// prepare background
        prepareBackground();
	}
	
	@Override
	public void onRemove()
	{
		super.onRemove();
        // Starts the background fade-out over an interval of 3.
        background.elementLeave(3);
	}
    
	@Override
    public void gameStepFadeOut(double dt)
	{
		super.gameStepFadeOut(dt);
        background.setAlpha(getFadeAlpha());
	}
	
	@Override
	public void gameStepDone()
	{
        // remove from background elements list
		super.gameStepDone();
        // Unregisters the background after the room's own done step.
        NeonGame.scene().backgroundElements.remove(background);
	}
	
    @Override
    public void render()
    {
        // debug visualisation
        BaseActivity activity = NeonGame.activity();
        // The activity may be null here, so it is checked before use.
        if (BaseApplication.debugRoomStats && (null != activity) && !activity.isPresentation())
        {
            drawDebugTexts();
        }
        
        super.render();
    }

    /**
     * create colored background polygon
     */
    private void prepareBackground()
    {
        background = new BackgroundRectangle();
        background.getGlElement().init();
        // The background mesh and its size both cover the whole area, and it is centered on the
        // area's midpoint.
        background.getGlElement().setScale(getArea().width(), getArea().height());
        PointF position = new PointF(
                (getArea().left + getArea().right)/2, 
                (getArea().top + getArea().bottom)/2
                );
        background.getSize().x = getArea().width();
        background.getSize().y = getArea().height();
        background.setPosition(position);
        background.setFadeInterval(3);
        changeRoomColor();
        NeonGame.scene().backgroundElements.add(background);
    }

    @Override
    public void changeRoomColor()
    {
        background.setColor(getBackgroundColor());
    }

    @Override
    int getFoodPlacesCount()
    {
        return tilesCount;
    }
    
    @Override
    PointF getTilePosition(int index)
    {
        // Row-major layout: index 12 gives x 3, y 1.
        int x = index % tilesX;
        int y = index / tilesX;
        RectF area = getArea();
        
        // add some empty lanes in between
        float fromTop = 3;
        float fromBottom = 5;
        // Rows sit at (y+3)/9 of the height, from 3/9 to 6/9, leaving empty lanes above and below;
        // columns sit at (x+1)/10 of the width, so index 12 lands at 0.4 of the width and 4/9 of
        // the height.
        float factorY = (y+fromTop)/(tilesY+fromBottom);
        
        // select a tile
        float fx = area.left + area.width() * (float)(x+1)/(float)(tilesX+1);
        float fy = area.top + area.height() * factorY;
        
        // select some random position in the tile
        float halfTile = 3.0f;
        RectF tile = new RectF(fx-halfTile, fy-halfTile, fx+halfTile, fy+halfTile);
        // With a zero size, this picks a random point in the 6x6 square around the tile center.
        return NeonGame.game().placeInRect(tile, new PointF(0,0), 0);
    }

    @Override
    public PointF getBarmanLeavePosition(ComputerBarman barman)
    {
        return NeonGame.game().placeInRectBorder(getArea(), barman.getSize(), 0);
    }
    
    @Override
    public void placeConsumer(ComputerDrinker drinker)
    {
        PointF position = NeonGame.game().placeInRectBorder(getArea(), drinker.getSize(), 0);
        drinker.setPosition(position);
        RectF homeRect = new RectF(getArea());
        // The drinker's home is a random point in the lower 40% of the area.
        homeRect.top = homeRect.top + 0.6f*homeRect.height();
        PointF home = NeonGame.game().placeInRect(homeRect, drinker.getSize(), 0);
        drinker.setHome(home);
    }

    @Override
    public boolean contains(float x, float y)
    {
        return getArea().contains(x,y);
    }
    
    /**
     * return a different area with free size on display
     * screen is split into 3 x 3 areas 
     */
    private static RectF getFreeRoomArea()
    {
        float height = GameHelper.GAME_HEIGHT / 3;
        // The first pick takes 0 to 7 and replaces 4 with 8, so the center is never chosen first.
        // Later picks add 2 or 4 modulo 9, which never returns the same cell but can reach the
        // center, e.g. 2+2.
        if (areaNo == -1)
        {
            // first area = random
            areaNo = CoreApplication.rand.nextInt(8);

            // we don't want area = 4 in the center
            if (areaNo == 4)
                areaNo = 8;
        }
        else
        {
            // no more same area
            areaNo = (areaNo + 2 + 2*CoreApplication.rand.nextInt(2)) % 9;
        }
        
        int column = areaNo % 3;
        int row = areaNo / 3;
        // Column width is fixed at 333 while the height is a third of GAME_HEIGHT; areaNo 5 gives
        // column 2, row 1, so the rectangle is (666, h, 999, 2h).
        return new RectF(column * 333, row * height, (column+1)*333, (row+1)*height);
    }
}
