/*
 * Runs a room shaped like a polygon. The constructor splits the polygon's place vertices into one
 * barman home, a set of food places and a set of consumer places. gameStepInitialize then sets the
 * area to the polygon's bounding box, spawns the barman and registers a colored background polygon
 * with the scene. Vertex 0 is the barman home, food tile i uses vertex i+1 counted from the front,
 * and consumer slot i uses vertex size-1-i counted from the back. The barman and drinkers move
 * along one graph built from the polygon, and consumer slots are tracked by a flag array and a
 * drinker-to-slot map that addConsumer and removeConsumer keep in step.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.BaseApplication;
import app.CoreApplication;

import game.NeonGame;
import game.NeonSpriteFactory;
import game.geometry.Polygon;
import game.geometry.Vertex;
import game.movement.polygon.GraphGenerator;
import game.movement.polygon.GraphMover;
import game.movement.polygon.PolygonGraphGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PolygonRoom
        extends Room
{
	public Polygon getPolygon()
	{
	    return polygon;
	}

    // how many food places
    private int foodPlaceCount;
    // how many consumer places
    private int consumerPlaceCount;
    // is consumer place free?
    private final boolean consumerFree[];

	private final Polygon polygon;
    private ComputerBarman barman;
    private final ArrayList<Vertex> places;

    // background
	private ScenePolygon polygonBackground = null;
    private SceneLines sceneInnerPolygon = null;
    private SceneLines sceneMoveGraph = null;
    private SceneLines sceneMovePath = null;
    /**
     * Which consumer slot each drinker holds, so removeConsumer can free the right flag later.
     */
    private Map<ComputerDrinker, Integer > consumerMap = new HashMap<ComputerDrinker, Integer>();
    
    /**
     * Built once in the constructor and shared by every GraphMover this room creates.
     */
    private final GraphGenerator graph;
    
	public PolygonRoom(Polygon polygon)
	{
        this.polygon = polygon;
        places = polygon.getPlaces();
        setName("poly-room");
        
        // calculate place count, alternating food and booze
        foodPlaceCount = NeonGame.MAXPUBOBJECTS;
        consumerPlaceCount = NeonGame.MAXCONSUMERS;
        
        // Vertices left over after the barman home (vertex 0) and the base food and consumer
        // counts; if this is zero or negative, both counts stay at the game constants.
        int spare = places.size()-1-foodPlaceCount-consumerPlaceCount;
        // Hands out the spare vertices in the cycle consumer, food, food, and stops as soon as
        // none remain; e.g. spare 5 adds 2 consumer places and 3 food places.
        while (spare > 0)
        {
            consumerPlaceCount++;
            spare--;
            if (0 == spare) break;
            
            foodPlaceCount++;
            spare--;
            if (0 == spare) break;
            
            foodPlaceCount++;
            spare--;
            if (0 == spare) break;
        }
        
        // One flag per final consumer place, where true means free; the array is sized after the
        // loop so it matches consumerPlaceCount, and every slot starts free.
        consumerFree = new boolean[consumerPlaceCount];
        Arrays.fill(consumerFree, true);        
                
        graph = new PolygonGraphGenerator(polygon);
	}
	
	@Override
	public void gameStepInitialize()
	{
		super.gameStepInitialize();
        setArea(polygon.getBoundingBox());
        
		// new barman
		barman = (ComputerBarman) NeonSpriteFactory.CreateBarman(this);
        // Starts on the polygon outline when the triangulation yields a point, otherwise on the
        // border of the bounding box set just above.
        PointF position = polygon.getTriangulation().getPointOnOutline();
        if (null == position)
            position = NeonGame.game().placeInRectBorder(getArea(), barman.getSize(), 0);
        barman.setPosition(position);
        // Vertex 0 is reserved for the barman, and food and consumer places never use it.
        PointF home = places.get(0).asPointF();
        barman.setHome(home);
        barman.goHome();
        
        barman.setDistanceFade(1);
		this.addChild(barman);

		// prepare background
        prepareBackground();
        
        // first movement
        barman.setMover(new GraphMover(polygon, graph, false));
    }
	
    @Override
    public void removeChild(Element child)
    {
        super.removeChild(child);
    }
    
    @Override
    public void render()
    {
        // debug visualisation
        if (BaseApplication.debugRoomStats && !NeonGame.activity().isPresentation())
        {
            drawDebugTexts();
        }
        
        super.render();
    }

	@Override
    public void gameStepFadeOut(double dt)
	{
		super.gameStepFadeOut(dt);
		// Keeps the background polygon fading together with the room.
		polygonBackground.setAlpha(getFadeAlpha());
	}
	
	@Override
	public void onRemove()
	{
		super.onRemove();
		// Undoes the registration made in prepareBackground.
		NeonGame.scene().triangleBackgroundElements.remove(polygonBackground);
	}
    
    /**
     * create colored background polygon
     */
    private void prepareBackground()
    {
        // background polygon
        polygonBackground = new ScenePolygon(polygon);
        polygonBackground.flashing = false;
        polygonBackground.setFadeInterval(3);
        polygonBackground.setAlpha(1.0f);
        changeRoomColor();
        // gameStepFadeOut and changeRoomColor dereference polygonBackground, so they depend on
        // gameStepInitialize having reached this point.
        NeonGame.scene().triangleBackgroundElements.add(polygonBackground);
    }

    @Override
    public void changeRoomColor()
    {
        polygonBackground.setColor(getBackgroundColor());
    }

    
    @Override
    int getFoodPlacesCount()
    {
        return foodPlaceCount;
    }
    
    @Override
    PointF getTilePosition(int index)
    {
        // select some random position in the tile
        Vertex v = polygon.getPlaces().get(index+1);
        // The vertex above is read at index+1 to skip the barman's vertex 0; with a zero size, the
        // result is a random point in the 6x6 square around it.
        float fx = (float)v.x;
        float fy = (float)v.y;
        float halfTile = 3.0f;
        RectF tile = new RectF(fx-halfTile, fy-halfTile, fx+halfTile, fy+halfTile);
        return NeonGame.game().placeInRect(tile, new PointF(0,0), 0);
    }
    
    public void addConsumer(ComputerDrinker consumer, int place)
    {
        this.consumerMap.put(consumer, place);
        consumerFree[place] = false;
    }
    
    @Override
    public void removeConsumer(ComputerDrinker consumer)
    {
        Integer place = consumerMap.get(consumer);
        // For a drinker that holds no slot, only the map entry is removed and no flag changes.
        if (null != place)
            consumerFree[place.intValue()] = true;
        consumerMap.remove(consumer);
    }

    @Override
    public PointF getBarmanLeavePosition(ComputerBarman barman)
    {
        PointF position = polygon.getTriangulation().getPointOnOutline();
        if (null == position)
        {
            // fallback to default behavior: left, right or top 
            position = NeonGame.game().placeInRectBorder(getArea(), barman.getSize(), 0);
        }
        
        return position;
    }
    
    @Override
    public void placeConsumer(ComputerDrinker drinker)
    {
        PointF position = polygon.getTriangulation().getPointOnOutline();
        if (null == position)
        {
            // fallback to default behavior: left, right or top 
            position = NeonGame.game().placeInRectBorder(getArea(), drinker.getSize(), 0);
        }
        drinker.setPosition(position);

        // Each drinker gets its own mover, all over the shared graph.
        drinker.setMover(new GraphMover(polygon, graph));
        
        
        // count how many free places are there
        int freePlaces = 0;
        // Free slots are counted first so the random pick below is uniform over free slots only.
        for (int i=0; i<consumerPlaceCount; i++)
        {
            if (consumerFree[i]) freePlaces++;
        }
        
        // try to take a place if at least one is available
        PointF place = null;
        if (freePlaces > 0)
        {
            // choose random number between [0..freePlaces)
            int chosenPlace = CoreApplication.rand.nextInt(freePlaces);
            
            // Takes a free slot by counting down: freePlaces drops on every free slot, so the
            // first free slot matches chosenPlace = free-1. E.g. free slots 1, 3, 4 and
            // chosenPlace 1: slot 1 gives 2, then slot 3 gives 1 and is taken.
            for (int i=0; i<consumerPlaceCount; i++)
            {
                if (consumerFree[i])
                {
                    freePlaces--;
                    if (freePlaces == chosenPlace)
                    {
                        // we found the random free place
                        int vertexIndex = places.size()-1-i;
                        // Consumer slots are laid out from the last vertex backwards, so slot 0 is
                        // the last place vertex.
                        place = places.get(vertexIndex).asPointF();
                        addConsumer(drinker, i);
                        break;
                    }
                }
            }
        }
        
        // When every slot is taken, the drinker gets a random home in the lower 40% of the area
        // and no slot is recorded.
        if (null == place)
        {
            // home place = bottom of the room
            RectF homeRect = new RectF(getArea());
            homeRect.top = homeRect.top + 0.6f*homeRect.height();
            place = NeonGame.game().placeInRect(homeRect, drinker.getSize(), 0);
        }
        drinker.setHome(place);
    }

    
    @Override
    public void gameStep(double dt)
    {
    	super.gameStep(dt);
    	
    	NeonGame.state().isGamePaused();
    }
}
