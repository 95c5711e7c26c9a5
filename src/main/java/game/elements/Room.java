/*
 * Runs a room of the game: an abstract element that owns its child sprites, its food places, and
 * the barmen and drinkers inside it. Each operate step matches supply to demand. Idle barmen
 * collect empty beers or carry newly placed beers and burgers, each waiting drinker is given a
 * random matching item, new drinkers arrive on a timer, and once nothing is wanted or left the
 * room closes and leaves. Barmen and drinkers report arrival through targetHitBarman and
 * targetHitDrinker, which pass items to placeFood and eatObject; those two keep the pools,
 * counters and place flags in step. gameStepInitialize must run before any item is placed or
 * eaten, because it allocates the place flags.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.NeonGame;
import game.NeonSpriteFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

public abstract class Room extends Element {
	
	private RectF area;
 	RectF getArea(){    	
    	return area;
    }
	public void setArea(RectF area){
		this.area = area;
	}
 	
	/**
	 * Children are stepped before the room's own step, so operate logic in super sees their
	 * updated state for this frame.
	 */
	@Override
	public void gameStep(double accSeconds){
		elements.gameStep(accSeconds);
		super.gameStep(accSeconds);
	}
	@Override
	public void gameStepInitialize(){
		super.gameStepInitialize();

		foodPlacesFree = new boolean[getFoodPlacesCount()];		
		for(int i = 0; i < getFoodPlacesCount(); i++){
			foodPlacesFree[i] = true;
		}
		
	}
	abstract PointF getTilePosition(int idx);
	abstract void placeConsumer(ComputerDrinker drinker);
	abstract PointF getBarmanLeavePosition(ComputerBarman barman);
	abstract int getFoodPlacesCount();
	
    /**
     * Idle barmen waiting for work; operate takes from the head, and barmen are appended again
     * after finishing a delivery or pickup in targetHitBarman.
     */
    Queue<ComputerBarman> freeBarmans = new LinkedList<ComputerBarman>();
    /**
     * Drinkers currently in the room, used for the consumer cap, the closing check and redirecting
     * drinkers whose target is eaten.
     */
    private final Set<Computer> consumers = new HashSet<Computer>();
    /**
     * Drinkers waiting to be assigned an item; operate serves one per step and appends it again at
     * the back if no matching item is free.
     */
    private final Queue<ComputerDrinker> wantConsume = new LinkedList<ComputerDrinker>();
    public boolean[] foodPlacesFree ;
    /**
     * Counted in operate steps, not seconds; reaching zero triggers changeRoomColor.
     */
    private int changeColorInterval = 10;
    /**
     * Seconds until the next drinker may enter; the first one comes after 5.1 seconds unless
     * targetHitBarman shortens it while the room is entering.
     */
    private double consumerEnterInterval = 5.1;
    int roomColor = 0;
    
    public ElementSet elements = new ElementSet("room"); 
  	
    /**
     * zOrder 1 places the room above elements with a lower order.
     */
    Room(){
  		setzOrder(1);
  	}
  	
  	@Override
  	public void addChild(Element e){
  		e.setParent(this);
  		logMsg(String.format("Room.addChild() %s", e.getName()) );
  		elements.add(e); 
  	}  	
  	@Override
  	public void onAdd(){
  		// Registers the room in the game's room list; onRemove undoes this.
  		NeonGame.game().rooms.add(this);
  	}
  	@Override
  	public void removeChild(Element e){
  		logMsg(String.format("Room.removeChild() %s", e.getName()) );
  		elements.remove(e); 
  	}
  	@Override
  	public void onRemove(){
  		NeonGame.game().rooms.remove(this);
  		// Iterating under the element list's lock keeps other code that synchronizes on the same
  		// list from changing it mid-loop; only PacFood children are unregistered from the game's
  		// global food list.
  		synchronized(elements.getElements()){
	  		for(Element e : elements.getElements()){
	  			if(e instanceof PacFood){
	  				NeonGame.game().foodElements.remove(e);
	  			}
	  		}
  		}
  	}
  	
  	   /** Objekty z pokoje (kromˇ barmanu a konzuumentu). */
    public int pubObjectsToEat = 0;
    /** Kolik musi pokoj ohlidat zrnek. */
    int wantFood = 0;
    /**
     * Totals of beers and burgers that arrived drinkers asked for, added in createConsumer.
     */
    int wantDrinks = 0;
    /** Kolik mohou barmani donest zrnek. */
    private int barmanFood = 0;
    /**
     * Beers and burgers placed but still carried by barmen, that is items in delivering.
     */
    private int barmanDrinks = 0;
    /** Kolik je zamereno na zrnka v pokoji. */
    private int targetFood = 0;
    /**
     * Pooled items already claimed by a drinker; eatObject lowers these when a claimed item is
     * eaten.
     */
    private int targetDrinks = 0;

    /**
     * foodPool and drinkPool hold delivered, unclaimed burgers and beers; delivering holds items
     * still carried; targetted holds items a drinker or barman is heading for; emptyBeer queues
     * empties awaiting pickup.
     */
    private final Set<PacFood> foodPool = new HashSet<PacFood>();
    private final Set<PacFood> drinkPool = new HashSet<PacFood>();
    private final Set<PacFood> delivering = new HashSet<PacFood>();
    private final Set<PacFood> targetted = new HashSet<PacFood>();
    private final Queue<PacFood> emptyBeer = new LinkedList<PacFood>();
    
    /**
     * Set once no demand or item remains; afterwards drinkers are sent away instead of served, and
     * the room works toward leaving.
     */
    private boolean closingState = false;
    
   private TextElement infotext1 = null;
   private TextElement infotext2 = null;
   private TextElement infotext3 = null;
    
    @Override
    public void gameStepFadeIn(double acc){
    	super.gameStepFadeIn(acc);
    	// The room runs its full operate logic while fading in, so barmen and drinkers already act
    	// during the entrance.
    	gameStepOperate(acc);
    }
    /**
     * Stamped when a barman is sent home during closing; zero until then, so the ten-second window
     * in operate is not open before that.
     */
    private long closingTime = 0;
    
    @Override
    public void gameStepOperate(double accSeconds) {
    
        // Paused games freeze all room logic, including the spawn and color timers.
        if(NeonGame.state().isGamePaused()) return;
		
        // Empty beers take priority: at most one idle barman per step is sent to collect the
        // oldest one.
        if (!emptyBeer.isEmpty() && !freeBarmans.isEmpty()) {
		    PacFood empty = emptyBeer.remove();
		    ComputerBarman barman = freeBarmans.remove();
		    barman.setTargetObject(empty);
		    targetted.add(empty);    	            
		}
		// Je treba donast jidlo barmanem?
		int allDrinks = (drinkPool.size() + barmanDrinks + targetDrinks);
		int allFood = (foodPool.size() + barmanFood + targetFood);
		int drinksToServe = (wantDrinks - allDrinks);
		int foodToServe = (wantFood - allFood);
		// A new item is ordered only when a barman is idle, something is still lacking, and the
		// burger supply is below the number of food places.
		if (
			(!freeBarmans.isEmpty()) &&
			(drinksToServe > 0 || foodToServe > 0) &&
			(allFood < getFoodPlacesCount())
		){
		    
			ComputerBarman barman = freeBarmans.remove();
			
			if (drinksToServe + foodToServe > getFoodPlacesCount()) {
			    logMsg(String.format(Locale.ENGLISH, "Room.Operate() %s ROOM DEADLOCK ? drinksToServe+foodToServe< getFoodPlacesCount() [%d;%d;%d]", barman.getName(), 
			    	drinksToServe, 
			    	foodToServe,
			    	getFoodPlacesCount()
			    ));	
			}
			// Picks the type in proportion to what is lacking. Example: drinksToServe 3 and
			// foodToServe 1 draw from 0..3, and values 1 to 3 give BEER, so the chance is three in
			// four.
			Food.Type type = (CoreApplication.rand.nextInt(drinksToServe + foodToServe) >= foodToServe) ? Food.Type.BEER : Food.Type.BURGER;
			    // placeObject reserves a place and records the item as carried; the barman walks
			    // to it and targetHitBarman completes the delivery.
			    PacFood food = placeObject(type);
			    barman.deliverFood(food);

		}
	
		 if (!wantConsume.isEmpty()) {
		        ComputerDrinker drinker = wantConsume.remove();
		        Food.Type what = drinker.whatToConsume();
		        // A drinker with nothing left to want, or any drinker once closing, is removed
		        // from consumers and sent out; a drinker already leaving is not told to leave
		        // again.
		        if ((drinker.wantConsumeBeer == 0 && drinker.wantConsumeFood == 0) || closingState) {
		        	
		        	consumers.remove(drinker);
		        	removeConsumer(drinker);
		        	
		            if(drinker.getElementState() != Element.State.LEAVING){
		        		drinker.elementLeave(2.7);
		        		drinker.setDistanceFade(2);
		            }
		        }
		        else
		        {

		            Set<PacFood> pool = null;
		            PacFood food = null;
		            if (what == Food.Type.BEER && !drinkPool.isEmpty())
		            {
		                pool = drinkPool;
		                // The claim counter is raised as soon as a non-empty pool is chosen, so
		                // the next supply calculation already counts this item.
		                targetDrinks++;
		            }
		            else
		            {
		                if (what == Food.Type.BURGER && !foodPool.isEmpty())
		                {
		                    pool = foodPool;
		                    targetFood++;
		                }
		            }

		            if (pool != null)
		            {
		                // Picks a uniformly random item by advancing a fresh iterator. Example: a
		                // pool of 3 and a draw of 2 skips two items and takes the third.
		                int targetIt = CoreApplication.rand.nextInt(pool.size());

		                Iterator<PacFood> iter = pool.iterator();
		                while (targetIt-- > 0)
		                {
		                    iter.next();
		                }
		                food = iter.next();

		                pool.remove(food);
		                targetted.add(food);
		             	// Links both ways and clears the drinker's destination so it walks to the
		             	// item; targetDelay is set to one second.
		             	food.consumer = drinker;
		            	drinker.destinationPos = null;
		                drinker.targetObject = food;
		                drinker.targetDelay=1.f;
		                
		                logMsg(String.format("Room: %s targetted by %s", food.getName(), drinker.getName()));
		            }

		            // No matching item was free, so the drinker goes to the back of the queue and
		            // is retried on a later step.
		            if (food == null){
		                wantConsume.add(drinker);
		            }
		        }
		    }
		
		 
		// Drinkers arrive only while the room still has objects to eat.
		if (pubObjectsToEat > 0){
	        if ((consumerEnterInterval > 0)){
	        	consumerEnterInterval -= accSeconds;
	            if ((consumerEnterInterval <= 0)) {
	            	// Clamps to zero so the next step takes the else branch and reloads a 1.7 to
	            	// 2.7 second wait; a drinker is created only while below
	            	// NeonGame.MAXCONSUMERS.
	            	consumerEnterInterval = 0;
	                if (consumers.size() < NeonGame.MAXCONSUMERS){
	                    createConsumer();
	                }
	            }
	        }else{
	        	consumerEnterInterval = (1.7) + CoreApplication.rand.nextDouble();
	        }
		}
		
		if(!closingState){
			// Closing starts only when nothing is left to eat, no item is pooled, carried or
			// claimed, no drinker waits, no food place is taken and no empty beer waits.
			if(
					pubObjectsToEat <= 0 
		    		 && allDrinks == 0 && allFood == 0 
		    		 && wantConsume.isEmpty()
		    		 && 
		    		 getTilesOccupied() <= 0 &&
		    		 emptyBeer.size() == 0
		    		 ){
		        		closingState = true;
		    }
	    }
		if(closingState){
	    	// True only within ten seconds after closingTime was stamped in targetHitBarman.
	    	if(closingTime + 10000 > System.currentTimeMillis()){
	    		elementLeave(7);
	    	}
	    	// With no drinkers or empties left, free barmen are sent to leave positions once
	    	// nothing is targeted; the room itself leaves when barmen are its only children, or
	    	// when it has no children at all.
	    	if(consumers.size() == 0 && emptyBeer.size() == 0){
	    		if(targetted.size() == 0){
	        		closeRoom();
		    	}
		    	// only barmen are left in the room
		    	boolean empty = true;
	    	    synchronized(elements.getElements()){	     	    	   	    	
		    		for(Element e : elements.getElements()){
		    			if(!(e instanceof ComputerBarman)){ empty = false; break; }
		    		}
	    	    }
		    	if(empty){
		    		elementLeave(4);	    
		    	}	    			        	
	    	}else{
		    	if(elements.getElements().size() == 0){	        		
		    		elementLeave(3);	    		    
		    	}	    			        	    		
	    	}
	    }	
		
	    // Counts steps down to a color change, then reloads a random 166 to 342 steps.
	    if (changeColorInterval > 0){
	    	changeColorInterval--;
	        if ((changeColorInterval == 0)) {
	        	changeRoomColor();
	        }
	    }else{
	        changeColorInterval = CoreApplication.rand.nextInt(177) + 166;
	    }
    }
    
    /**
     * Handles a barman reaching its target. prenik records how far it got, for the error log. Four
     * cases are covered: leaving when the closing room is fully empty, finishing a delivery,
     * collecting an empty beer, and arriving home with nothing to do.
     */
    void targetHitBarman(ComputerBarman barman){
    	int prenik=0;
    	try{
	    	 // Only a barman not already queued as free is sent home here, and closingTime is
	    	 // stamped so the room's own leave window opens.
	    	 if(closingState && consumers.isEmpty() && foodPool.isEmpty() && delivering.isEmpty() && targetted.isEmpty() && emptyBeer.isEmpty() && !freeBarmans.contains(barman))    	 {
	    		logMsg(String.format("Room.targetHitBarman() name=%s barman jde domu.",getName(),prenik ),true);
				barman.elementLeave(0);				
				closingTime = System.currentTimeMillis();
				return; // nespadnu, pobezime domu
			}        	 

	    	//deliver do placeObject
	        if (barman.deliverObject != null) { prenik = 2;
	            // - barmen nese jidlo
	            placeFood(barman.deliverObject);
	            // placeFood sees the item in delivering and moves it into its pool; clearing the
	            // cargo first keeps the barman from delivering it twice.
	            barman.deliverFood(null);
	            barman.goHome();
	            freeBarmans.add(barman);
	        }else if (barman.targetObject != null) {prenik = 3;
	            // - barman hitnul piti
	            if (barman.targetObject instanceof PacFood) {
	        		PacFood empFood = (PacFood)(barman.targetObject);
		 	    	// Only empty beers are removed here; eatObject clears the target, tile and
		 	    	// list entries for it.
		 	    	if (empFood.getType() == Food.Type.BEER_EMPTY) {
		 	    		// zrnko smazu
		            	barman.eat(empFood);
		            	eatObject(empFood,barman);
		 	    	}
	            }
	            barman.targetObject = null;
	            barman.goHome();
	            freeBarmans.add(barman);
	        }else{ prenik = 4;
	        	// A barman arriving with no cargo or target during a fully empty close leaves at
	        	// once.
	        	if (closingState && consumers.isEmpty() && foodPool.isEmpty() && delivering.isEmpty() && targetted.isEmpty() && emptyBeer.isEmpty()){
		        		barman.elementLeave(0);
		        }
	        	prenik = 5;
		        // The contains check keeps a barman from being queued twice from this branch.
		        if(!freeBarmans.contains(barman))
		        {
		            freeBarmans.add(barman);
		            // The first idle barman in an entering room shortens the drinker wait to 0.01
		            // seconds, so drinkers arrive almost immediately.
		            if(getElementState() == Element.State.ENTERING){
		               	consumerEnterInterval = 0.01;
		            }
		        }
			    if(closingState){
			       	barman.setFadeAlpha(0.9f);
			        if(barman.destinationPos != null){
			           	barman.destinationPos = null;
			           	barman.elementLeave(0);
			        }
			    }
			    if(barman.destinationPos != null){
			       	barman.destinationPos = null;
	    		
			    }
	        }

    	}catch(Exception e){
    		logMsg(String.format("Room.targetHitBarman() name=%s err=%d %s",getName(),prenik,e.getMessage() ), true);
    	}
    }
    /**
     * Handles a drinker reaching its target. step records progress for the error log.
     */
    public void targetHitDrinker(ComputerDrinker drinker){
    	int step = 0;
    	try{
    		PacFood currentFood = drinker.targetObject instanceof PacFood ? (PacFood)drinker.targetObject : null;
    		// A drinker holding a PacFood eats it; eatObject then detaches it from every list and
    		// frees its place.
    		if(currentFood != null){
    			step = 8;
    			NeonGame.game().foodElements.contains(currentFood);
	    		drinker.eat(currentFood);
	    		eatObject(currentFood,drinker);
	    		step = 11;
	    		if(NeonGame.state().isGameSelection()){
	    			// In selection mode a heart bubble shows a bonus of 100 for a beer and 50 for
	    			// any other item at the eaten item's position for five lifetime units.
	    			int bonus_health = currentFood.getType() == Food.Type.BEER ? 100 : 50;
	    			String text = String.format(Locale.ENGLISH, "%d!", bonus_health);
	    			EffectBubble bubble = new EffectBubble(currentFood.getPosition(), 0xFFFF40C0); //255,64,192
	    			bubble.setLifetime(5);
	    			bubble.setBitmap(NeonGame.helper().tex_herz);
	    			bubble.getGlElement().setRotation(0);
	    			NeonGame.scene().addElement(bubble);
	    		}
    		}else{
	    		// A drinker that arrives with no item is queued again for service if it is still a
	    		// consumer and not already waiting.
	    		if(consumers.contains(drinker) && !wantConsume.contains(drinker)){
	    			drinker.destinationPos = null;  			
	    			wantConsume.add(drinker);
	    		}
    		}
    	}catch(Exception e){
    		logMsg(String.format("Room.targetHitDrinker() name=%s err=%d %s",getName(),step,e.getMessage() ), true);
    	}
    }
    
    /**
     * Handles both halves of a delivery. A new item, not in delivering, is counted as carried and
     * kept off the room's children, while an empty beer is queued for pickup and added at once.
     * The same item on its second call, after the barman arrives, is registered globally, moved
     * into its pool and added as a child. The food place is occupied on both calls; the second
     * call does not count it again.
     */
    void placeFood(PacFood food) {
        boolean fromBarman = delivering.contains(food);
        boolean addAsChild = true;
        if (fromBarman) {
            delivering.remove(food);
            NeonGame.game().foodElements.add(food);  			

            // aktualizuj barmany, zrnko ted uz pripada mi
            switch(food.getType()){
        		case BEER: barmanDrinks--; drinkPool.add(food); break;
        		case BURGER: barmanFood--; foodPool.add(food); break;
            }

        }else{
            // aktualizuj barmany, ted jsme se vymenily
            switch(food.getType()){	          		
	        	case BEER:
	        		barmanDrinks++;
	        		addAsChild = false;
	        		break;
	        	case BURGER:
	        		barmanFood++;
	        		addAsChild = false;
	        		break;
	        	case BEER_EMPTY:
	        		emptyBeer.add(food);
	        		break;
            }
            if (!addAsChild){
                delivering.add(food);
            }
        }
        if(addAsChild)
    		addChild(food);
        occupyFoodPosition(food.tileIdx);
    }
    
     /**
     * Sni zrnko
     * */
    public PacFood eatObject(PacFood food, Sprite  eater){
    	int step = 0;
    	logMsg(String.format(Locale.ENGLISH,"Room[%s].eatObject() who=%s food=%s tile[%d]==%s",getName(),eater.getName(),food.getName(),food.tileIdx,foodPlacesFree[food.tileIdx]?"free":"occp"));
    	try{
    	
    		if (targetted.contains(food)) {  		
	            // ted uz neni zameren
	            targetted.remove(food);
		 	    if (food.getType() == Food.Type.BEER) {
		 	    	targetDrinks--;
		 	    }
		 	    if (food.getType() == Food.Type.BURGER) {
		 	    	targetFood--;
		 	    }		 	    
    		}
	        if (delivering.contains(food)) {
	            delivering.remove(food);
		 	    if (food.getType() == Food.Type.BEER) {
		 	    	barmanDrinks--;
		 	    }
		 	    if (food.getType() == Food.Type.BURGER) {
		 	    	barmanFood--;
		 	    }
	        }        
	        step = 1;
	        if (drinkPool.contains(food)) {
	            drinkPool.remove(food);
	        }
	        if(foodPool.contains(food)) {
	            foodPool.remove(food);			
	        }
	        step = 2;
		    // Any consumer still aiming at the eaten item is redirected to its last position, so
		    // it walks there instead of following a removed object.
		    for(Computer pub : consumers){
		       	if(pub.targetObject == food){
		       		pub.destinationPos = pub.targetObject.getPosition();
		       		pub.targetObject = null;
		       	}
		    }
	        step = 3;
	        removeChild(food);
	        step = 4;
	        // pubObjectsToEat drops only for items registered in the game's global food list,
	        // which placeFood does on delivery.
	        if (NeonGame.game().foodElements.contains(food)) {
	            NeonGame.game().foodElements.remove(food);
	            pubObjectsToEat--;
	        }
	        freeFoodPosition(food.tileIdx);	    
	        step = 5;
	        
	        return food.eaten(eater);
    	
    	}catch(Exception e){
    		CoreApplication.logMsg(String.format(Locale.ENGLISH, "Room.eatObject() err=%d, msg=%s", step,e.getMessage()),true);
    	}
    	return null;
    }
    
    
    /**
     * Number of food places currently marked taken; kept in step with foodPlacesFree by the two
     * methods below.
     */
    private int tilesOccupied = 0;
    private int getTilesOccupied() { 
        return tilesOccupied;
    }       
    private void occupyFoodPosition(int idx){
    	// Counts only a free-to-taken change, so reserving a place and then completing the
    	// delivery on it counts once.
    	if(foodPlacesFree[idx]){
    		tilesOccupied++;
    	}else{
    		if(BaseApplication.debugRoomStats) infotext1.setText("occupied"); 
    	}
    	foodPlacesFree[idx] = false;
    }
    private void freeFoodPosition(int idx){    		    	
    	// The count drops only when the place was occupied, so freeing a place twice does not
    	// count twice.
    	if(!foodPlacesFree[idx]){
    		tilesOccupied--;
    	}
    	foodPlacesFree[idx] = true;
    }  
  
    @Override
    public void render() {
        super.render();
        // Children are drawn after the room, so they appear over it.
        BaseGame.scene().renderElementSet(elements );  
    
    }
    PointF getDebugTextPosition(){
    	return new PointF(getArea().left + 5, getArea().top );
    }
    void drawDebugTexts(){
        PointF pt = getDebugTextPosition();
        if(infotext1 == null){
            	
           	infotext1 = new TextElement(pt, Color.RED );
           	pt.y+=23;
           	infotext2 = new TextElement(pt, Color.BLUE);
           	pt.y+=23;
           	infotext3 = new TextElement(pt, Color.WHITE);
           	infotext1.setzOrder(8);
           	infotext2.setzOrder(8);
           	infotext3.setzOrder(8);
        }
        infotext1.setText(String.format(Locale.ENGLISH, "Type/Drink=%d/%d", 
           	foodPool.size(), 
           	drinkPool.size()
        ));
        infotext2.setText(String.format(Locale.ENGLISH, "Want f/d=%d/%d", 
           	wantFood, 
            wantDrinks
        ));
        infotext3.setText(String.format(Locale.ENGLISH, "Obj=%d", 
           	pubObjectsToEat 
        ));
        infotext1.render();
        infotext2.render();
        infotext3.render();
    
    }

    
  	/**
  	 * Empty body here; operate calls it when a drinker leaves, so subclasses can react.
  	 */
  	void removeConsumer(ComputerDrinker consumer){
  		
  	}
  	/**
  	 * Returns false in this class for any point.
  	 */
  	public boolean contains(float x, float y){
  		return false;
  	}
  	public void changeRoomColor(){
  		
  	}
    public static int getBackgroundColor() {
        // nextInt(3) yields only 0, 1 or 2, so a case always returns; the final return exists for
        // the compiler.
        int rnd = CoreApplication.rand.nextInt(3);
        switch (rnd) {
            case 0:
                return Color.BLUE;
            case 1:
                return Color.RED;
            case 2:
                return Color.GREEN;
        }

        return Color.CYAN;
    }

	/**
	 * Creates a drinker positioned by the subclass that wants 2 to 4 beers and 1 to 3 burgers,
	 * adds those wants to the room totals and lets it fade in from invisible.
	 */
	private void createConsumer() {
		ComputerDrinker drinker = NeonSpriteFactory.CreateDrinker(this);		   
	    placeConsumer(drinker);	            
	    drinker.goHome();
	    drinker.wantConsumeBeer = (2 + (CoreApplication.rand.nextInt(2)) + (CoreApplication.rand.nextInt(2)));
	    wantDrinks += drinker.wantConsumeBeer;
	    drinker.wantConsumeFood = (1 + (CoreApplication.rand.nextInt(2)) + (CoreApplication.rand.nextInt(2)));
	    wantFood += drinker.wantConsumeFood;   
	    addChild(drinker);
	    drinker.setFadeAlpha(0);
	    drinker.setDistanceFade(1);
	    consumers.add(drinker);
	}
	/**
	 * Creates an item of the given type on a random food place and records it through placeFood as
	 * carried. Up to as many random draws as there are free places look for a free one; if all
	 * miss, the last draw is kept. With no free place, one random place is used.
	 */
	private PacFood placeObject(Food.Type type) {
        int tileIdx = -1;
        PacFood food = NeonSpriteFactory.CreateFood

                (type);
        int count =0;
            for(int i=0; i < getFoodPlacesCount();i++){
            	if(foodPlacesFree[i]) count++;
            }
            // at most as many random tries as there are free places
            while(count > 0){
    	        tileIdx = CoreApplication.rand.nextInt(getFoodPlacesCount());
    	        if (foodPlacesFree[tileIdx]) break;
    	        count--;
            }
	        if(tileIdx == -1){
		        tileIdx = CoreApplication.rand.nextInt(getFoodPlacesCount());    	
	        }

        food.tileIdx = (tileIdx);
        food.setPosition(
        		getTilePosition(tileIdx));
        placeFood(food);
        return food;
	}
    /**
     * Sends every idle barman to its subclass-chosen leave position and empties the free queue;
     * busy barmen are not affected.
     */
    public void closeRoom(){
        while (!freeBarmans.isEmpty()){
            ComputerBarman barman = freeBarmans.remove();
            barman.setHome(getBarmanLeavePosition(barman));
            barman.goHome();
            barman.setDistanceFade(2); 	
        }
    }
    
    
    /**
     * Both overloads discard their messages, so the log calls in this class produce no output.
     */
    private void logMsg(String msg){
  	  }
      private void logMsg(String msg, boolean error){
    }
    
}
