/*
 * Runs the Neon game's per-step rules on top of the shared GameController. gameStep drives three
 * countdowns: one opens rooms on free polygons, one scatters special food away from rooms and live
 * players, and one starts police actions, faster when players are drunk or the game is long. init
 * must run before reset or gameStep, because it creates every collection they use. reset empties
 * those collections, clears the countdowns and rebuilds the room polygons. initPlayers builds the
 * player list, creates NeonPlayer objects and spreads them on an ellipse.
 */
package game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import app.BaseApplication;
import app.CoreApplication;

import game.elements.Food;
import game.elements.PacFood;
import game.elements.PoliceAction;
import game.elements.PolygonRoom;
import game.elements.RectangleRoom;
import game.elements.Room;
import game.elements.SpecFood;
import game.elements.player.NeonPlayer;
import game.elements.player.Player;
import game.geometry.Polygon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.ControlHandler;

public class NeonGameController extends GameController {

	public Set<Room> rooms;

	/**
	 * Countdown in ticks units until the next room attempt; 0 means it is re-armed on the next
	 * step.
	 */
	private float roomCreateInterval = 0.f;

	public Set<PacFood> foodElements;

	/**
	 * Countdown to the next PlaceSpecialFood call; it runs at half speed while no police action is
	 * active.
	 */
	private float specialFoodInterval = 0.f;

	public Set<SpecFood> dolarElements;

	public Set<SpecFood> dolarElementsTargetted;

	public ArrayList<PacFood> eatenFood;

	/**
	 * When non-empty, the police countdown runs twice as fast, and its first element becomes
	 * callPolicePlayer.
	 */
	public Set<NeonPlayer> drunkPlayers;

	private float callPoliceInterval = 0.f;

	public Set<PoliceAction> policeActions;

	/**
	 * Handed to PoliceAction.CreatePoliceAction when the police countdown expires, then cleared
	 * whether or not an action was created.
	 */
	public NeonPlayer callPolicePlayer = null;

	@Override
	public void init() {
		super.init();
		spriteFactory = new NeonSpriteFactory();
		rooms = new HashSet<Room>();
		foodElements = new HashSet<PacFood>();
		dolarElements = new HashSet<SpecFood>();
		dolarElementsTargetted = new HashSet<SpecFood>();
		eatenFood = new ArrayList<PacFood>();
		drunkPlayers = new HashSet<NeonPlayer>();
		policeActions = new HashSet<PoliceAction>();
	}

	@Override
	public void reset() {
		super.reset();
		rooms.clear();
		foodElements.clear();
		dolarElements.clear();
		dolarElementsTargetted.clear();
		eatenFood.clear();
		drunkPlayers.clear();
		policeActions.clear();
		// Police duration state is static in PoliceAction, so it is reset here along with the
		// instance collections.
		PoliceAction.resetDurationstep();

		roomCreateInterval = 0.f;
		specialFoodInterval = 0.f;
		callPoliceInterval = 0.f;
		callPolicePlayer = null;

		// Polygons are rebuilt after the room set is cleared, so room placement starts again from
		// a fresh set of candidates.
		BaseGame.game().prepareGamePolygons();

	}

	@Override
	public void processMenuFunction(String id) {
		if (id.equals("game-settings")) {
			BaseApplication.instance().openSettings();
		} else {
			if (id.equals("game-exit")) {
				// The configuration is saved first because System.exit ends the process and does
				// not return here.
				BaseGame.activity().saveConfiguration();
				System.exit(0);
			}
		}
	}

	private void OpenRoom() {
		Room room = null;
		// During a running game, or once game time is above 0, a polygon room is used; before that
		// a RectangleRoom is opened. If no polygon qualifies, nothing opens until the countdown
		// expires again.
		if (NeonGame.state().isGameRunning() || NeonGame.state().getGameTime() > 0.f) {
			Polygon p = chooseAvailableRoomPolygon();
			if (p != null) {
				room = new PolygonRoom(p);
			}
		} else {
			room = new RectangleRoom();
		}
		if (room != null) {
			// otevreni mistnosti
			room.pubObjectsToEat = NeonGame.MAXPUBOBJECTS;
			room.setFadeInterval(3.0);
			NeonGame.scene().addElement(room);
		}
	}

	@SuppressWarnings("unused")
	private void createTestElements() {

		// TEST
		SpecFood sf1 = NeonSpriteFactory.CreateSpecFood(Food.Type.GLASS);
		sf1.setPosition(new PointF(400.0f, 470.0f));
		float rot1 = CoreApplication.rand.nextFloat() * 0.01f + 0.03f;
		float dir1 = CoreApplication.rand.nextFloat() * 2 * (float) Math.PI;
		sf1.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f, 333.0f
				- CoreApplication.rand.nextFloat() * 60.0f, dir1, rot1);
		BaseGame.scene().addElement(sf1);

		// TEST
		SpecFood sf = NeonSpriteFactory.CreateSpecFood(Food.Type.MEDIKIT);
		sf.setPosition(new PointF(600.0f, 400.0f));
		float rot = CoreApplication.rand.nextFloat() * 0.01f + 0.03f;
		float dir = CoreApplication.rand.nextFloat() * 2 * (float) Math.PI;
		sf.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f, 333.0f
				- CoreApplication.rand.nextFloat() * 60.0f, dir, rot);
		BaseGame.scene().addElement(sf);

		// TEST
		SpecFood dolar = NeonSpriteFactory.CreateSpecFood(Food.Type.DOLAR);
		dolar.setPosition(new PointF(500.0f, 333.0f));
		float rot_d = CoreApplication.rand.nextFloat() * 0.01f + 0.03f;
		float dir_d = CoreApplication.rand.nextFloat() * 2 * (float) Math.PI;
		dolar.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f, 333.0f
				- CoreApplication.rand.nextFloat() * 60.0f, dir_d, rot_d);
		BaseGame.scene().addElement(dolar);

		// TEST
		for (int i = 0; i < 7; i++) {
			PacFood pb = NeonSpriteFactory.CreateFood(Food.Type.BURGER);
			pb.setPosition(new PointF(400 + CoreApplication.rand.nextInt(200), 333 + CoreApplication.rand.nextInt(133)));
			BaseGame.scene().addElement(pb);
			float rot2 = -0.13f - CoreApplication.rand.nextFloat() * 0.07f;
			float dir2 = CoreApplication.rand.nextFloat() * 2 * (float) Math.PI;
			pb.setCenterRotation(233.0f - CoreApplication.rand.nextFloat() * 60.0f, 233.0f
					- CoreApplication.rand.nextFloat() * 60.0f, dir2, rot2);
			if (i == 0) {
				pb.setRotation(0, 3.2857144f, 0);
			}
			if (i == 3) {
				pb.setRotation(0, 7.0f, 0);
			}
		}
		for (int i = 0; i < 13; i++) {
			PacFood pb = NeonSpriteFactory.CreateFood(Food.Type.BEER);
			pb.setPosition(new PointF(600 + CoreApplication.rand.nextInt(200), 333 + CoreApplication.rand.nextInt(133)));
			float rot2 = -0.13f - CoreApplication.rand.nextFloat() * 0.07f;
			float dir2 = CoreApplication.rand.nextFloat() * 2 * (float) Math.PI;
			pb.setCenterRotation(233.0f - CoreApplication.rand.nextFloat() * 60.0f, 233.0f
					- CoreApplication.rand.nextFloat() * 60.0f, dir2, rot2);
			BaseGame.scene().addElement(pb);
		}
	}

	@Override
	public void prepareGamePolygons() {
		super.prepareGamePolygons();
		// The helper's monitor is held during the rebuild, so code that synchronizes on the same
		// helper waits until room polygons are ready.
		synchronized (BaseGame.polygonHelper()) {
			BaseGame.polygonHelper().prepareRoomPolygons();
		}
	}

	/**
	 * Picks a random game polygon that does not clash with any polygon already used by a room and
	 * has at least getMinPlacesCount places. If none is free, it falls back to the
	 * least-overlapping one. Returns null if no polygon has enough places.
	 */
	private Polygon chooseAvailableRoomPolygon() {
		Set<Polygon> usedPolygons = new HashSet<Polygon>();
		List<Polygon> availablePolygonList = new ArrayList<Polygon>();
		boolean firstRectangleRoom = true;
		// collect used polygons and close the first rectangle room
		for (Room room : rooms) {
			if (room instanceof PolygonRoom) {
				usedPolygons.add(((PolygonRoom) room).getPolygon());
			}
			if (room instanceof RectangleRoom) {
				// only for first available
				if (firstRectangleRoom) {
					// Side effect: each call closes at most one RectangleRoom, the first one met
					// in the set's iteration order.
					room.closeRoom();
					firstRectangleRoom = false;
				}
			}
		}
		// check each prepared polygon
		for (Polygon candidate : NeonGame.polygonHelper().getGamePolygons()) {
			boolean collision = false;
			for (Polygon used : usedPolygons) {
				// Two polygons clash if they are the same object or if either one lists the other
				// among its overflow polygons.
				if (candidate == used || candidate.getOverflowPolygons().contains(used) || used.getOverflowPolygons().contains(candidate)) {
					collision = true;
					break;
				}
			}
			if (!collision && candidate.getPlaces().size() >= getMinPlacesCount()) {
				availablePolygonList.add(candidate);
			}
		}
		// many zones are occupied, calculate centered zones anyway
		if (availablePolygonList.size() == 0) {
			Polygon p = null;
			// Fallback score: a used polygon gets 555, so it can never beat the starting value.
			// Otherwise the score is 1 for each direction in which it overflows a used polygon.
			// For example, a candidate that overflows one used polygon both ways scores 2 and
			// beats one scoring 3. Ties keep the first candidate seen.
			int valueCentered = 555;
			for (Polygon candidate : NeonGame.polygonHelper().getGamePolygons()) {
				int value = 0;
				for (Polygon used : usedPolygons) {
					if (candidate == used) {
						value = 555;
						break;
					}
					value += (candidate.getOverflowPolygons().contains(used) ? 1 : 0);
					value += (used.getOverflowPolygons().contains(candidate) ? 1 : 0);
				}
				if (valueCentered > value && candidate.getPlaces().size() >= getMinPlacesCount()) {
					valueCentered = value;
					p = candidate;
				}
			}
			if (p != null) {
				availablePolygonList.add(p);
			}
		}
		if (availablePolygonList.size() == 0) {
			return null;
		}
		// The pick is uniform over the candidates; after the fallback the list holds exactly one
		// polygon.
		return availablePolygonList.get(CoreApplication.rand.nextInt(availablePolygonList.size()));
	}

	private void PlaceSpecialFood() {
		Food.Type ftype;

		// rand.nextInt(7) gives MEDIKIT for 0 (1 in 7), DOLAR for 1 to 3 (3 in 7) and GLASS for 4
		// to 6 (3 in 7).
		switch (CoreApplication.rand.nextInt(7)) {
		case 0:
			ftype = Food.Type.MEDIKIT;
			break;
		case 1:
		case 2:
		case 3:
			ftype = Food.Type.DOLAR;
			break;
		default:
			ftype = Food.Type.GLASS;
			break;
		}

		// quit if medikit is not needed
		if (ftype != Food.Type.GLASS) {
			boolean canPlaceMedikit = false;
			for (PoliceAction action : policeActions) {
				if (action.canPlaceMedikit()) {
					canPlaceMedikit = true;
				}
			}
			if (!canPlaceMedikit) {
				ftype = Food.Type.GLASS;
			}
		}

		// only one med kit at map
		if (ftype == Food.Type.MEDIKIT) {
			for (PacFood f : foodElements) {
				if (f.getType() == Food.Type.MEDIKIT) {
					// An existing medikit cancels this round instead of downgrading it to GLASS;
					// the next try waits for the countdown to be re-armed.
					return;
				}
			}
		}

		// only two dolars at map
		if (ftype == Food.Type.DOLAR) {
			int dnum = 0;
			// Counts DOLAR entries in dolarElements; at two or more, nothing is placed this round.
			for (PacFood f : dolarElements) {
				if (f.getType() == Food.Type.DOLAR) {
					dnum++;
				}
			}
			if (dnum >= 2) {
				return;
			}
		}

		SpecFood sf = NeonSpriteFactory.CreateSpecFood(ftype);
		// The food is placed outside all rooms and, where possible, at least 300 units from every
		// living player.
		PointF pos = placeInDistance(getGameArea(), sf.getSize(), 300);
		// Lifetime is between 13.7 and 21.4.
		sf.timeToLive = 13.7f + CoreApplication.rand.nextFloat() * 7.7f;
		sf.setPosition(pos);
		NeonGame.scene().addElement(sf);
		foodElements.add(sf);

	}

	/**
	 * Returns a point on the rectangle's border, inset by half the object size. Up to 5 tries are
	 * made to keep it at least min_r from every living player; if all fail, the last try is used
	 * anyway.
	 */
	public PointF placeInRectBorder(RectF rect, PointF objsize, int min_r) {
		int c = 5;
		float rx = 0, ry = 0;
		boolean ok = false;
		while (!ok && c-- > 0) {
			rx = CoreApplication.rand.nextFloat();
			ry = CoreApplication.rand.nextFloat();
			// r picks an edge pair weighted by usable length. For example, with widths left over
			// of 400 and 200, r lies in [0, 600). If r is above 400 (a 1 in 3 chance), rx snaps to
			// 0 or 1, giving the left or right edge; otherwise ry snaps, giving the top or bottom
			// edge.
			float r = CoreApplication.rand.nextFloat() * ((rect.width() - objsize.x) + (rect.height() - objsize.y));
			// could be wasting of random possibilities
			if (r > (rect.width() - objsize.x))
				rx = CoreApplication.rand.nextInt(2);
			else
				ry = CoreApplication.rand.nextInt(2);
			float x = rect.left + objsize.x / 2 + rx * (rect.width() - objsize.x);
			float y = rect.top + objsize.y / 2 + ry * (rect.height() - objsize.y);
			ok = true;
			if (min_r > 0) {
				for (ServerPlayerInfo pinfo : NeonGame.state().getPlayerList()) {
					Player p = pinfo.getPlayer();
					if (p != null && p.playerAlive) {
						int dx = (int) (p.getPosition().x - x);
						int dy = (int) (p.getPosition().y - y);
						// dx and dy are truncated to int before the distance is taken, so the test
						// is accurate only to whole units.
						if ((int) (Math.sqrt(dx * dx + dy * dy)) < min_r) {
							ok = false;
							break;
						}
					}
				}
			}
		}
		// The returned point is rebuilt from the last rx and ry, so it matches the last candidate
		// that was tested.
		return new PointF(rect.left + objsize.x / 2 + rx * (rect.width() - objsize.x), rect.top + objsize.y / 2
				+ ry * (rect.height() - objsize.y));
	}

	/**
	 * Uniform random point whose object fits fully inside rect. It makes 5 tries to keep min_r
	 * away from living players and keeps the last try if none passes.
	 */
	public PointF placeInRect(RectF rect, PointF objsize, int min_r) {
		int c = 5;
		float x = 0.f, y = 0.f;
		boolean ok = false;
		while (!ok && c-- > 0) {
			x = rect.left + objsize.x / 2 + CoreApplication.rand.nextFloat() * (rect.width() - objsize.x);
			y = rect.top + objsize.y / 2 + CoreApplication.rand.nextFloat() * (rect.height() - objsize.y);
			ok = true;
			if (min_r > 0) {
				for (ServerPlayerInfo pinfo : NeonGame.state().getPlayerList()) {
					Player p = pinfo.getPlayer();
					if (p != null && p.playerAlive) {
						int dx = (int) (p.getPosition().x - x);
						int dy = (int) (p.getPosition().y - y);
						if ((int) (Math.sqrt(dx * dx + dy * dy)) < min_r) {
							ok = false;
							break;
						}
					}
				}
			}
		}
		return new PointF(x, y);
	}

	private PointF placeInDistance(RectF rect, PointF objsize, int min_r) {
		// pevnost zabraneni zacykleni
		int c = 17;
		// Fallback point, returned unchanged if none of the 17 tries is accepted; it is not
		// checked against rooms or players.
		PointF place = new PointF(rect.left + objsize.x / 2 + CoreApplication.rand.nextFloat() * (rect.width() - objsize.x),
				rect.top + objsize.y / 2 + CoreApplication.rand.nextFloat() * (rect.height() - objsize.y));
		float x = 0, y = 0;
		boolean ok = false;
		while (!ok && c-- > 0) {
			x = rect.left + objsize.x / 2 + CoreApplication.rand.nextFloat() * (rect.width() - objsize.x);
			y = rect.top + objsize.y / 2 + CoreApplication.rand.nextFloat() * (rect.height() - objsize.y);
			ok = true;
			for (Room r : rooms) {
				if (r.contains(x, y)) {
					ok = false;
					break;
				}
			}
			if (ok && min_r > 0) {
				for (ServerPlayerInfo pinfo : NeonGame.state().getPlayerList()) {
					Player p = pinfo.getPlayer();
					if (p != null && p.playerAlive) {
						int dx = (int) (p.getPosition().x - x);
						int dy = (int) (p.getPosition().y - y);
						// Squared distances are compared to avoid sqrt; for min_r 300 the limit is
						// 90000.
						if ((dx * dx + dy * dy) < (min_r * min_r)) {
							ok = false;
							break;
						}
					}
				}
			} else {
				// a candidate is only accepted after the distance check
				ok = false;
			}
		}
		if (ok) {
			place.x = x;
			place.y = y;
		}
		return place;
	}

	/**
	 * Works only while the state is GAME_RUNNING. The countdown advances only while no police
	 * action is active.
	 */
	private void ProcessPolice(double ticks) {

		if (NeonGame.state().getState() == GameState.State.GAME_RUNNING) {

			if (callPoliceInterval > 0.f) {

				if (policeActions.size() == 0) {

					// later in the game call policemen more intensive
					int call_intensive = 1;
					if (NeonGame.state().getGameTime() > NeonGame.GAMETIME_POLICEMEN_INTENSIVE) {
						call_intensive++;
					}

					// With drunk players the penalty is always 2, so the step becomes ticks × 2 ×
					// call_intensive. For example, ticks 0.5 at game time 130 gives 0.5 × 2 × 2 =
					// 2 per step.
					if (drunkPlayers.size() > 0 && policeActions.size() == 0) {
						int penalty = 1;
						if (drunkPlayers.size() > 0) {
							penalty++;
						}
						// drunker -> faster police call
						callPoliceInterval -= ticks * penalty * call_intensive;
						// The drunk player is the first one in HashSet iteration order, which is
						// not a defined order.
						callPolicePlayer = drunkPlayers.iterator().next();
					} else {
						callPoliceInterval -= ticks * call_intensive;
					}
				}

				if (callPoliceInterval <= 0.f) {
					callPoliceInterval = 0;
					// An action is created only while there are fewer than MAXPOLICEACTIONS (2)
					// actions and fewer than the number of registered players.
					if (policeActions.size() < NeonGame.MAXPOLICEACTIONS && policeActions.size() < NeonGame.state().getPlayers().size()) {
						PoliceAction action = PoliceAction.CreatePoliceAction(callPolicePlayer);
						if (action != null) {
							policeActions.add(action);
						}
					}
					callPolicePlayer = null;
				}
			}

			// After it expires, and on the very first step, the countdown is re-armed to between
			// 44 and 61 in the same call.
			if (callPoliceInterval == 0.f) {
				callPoliceInterval = 44.f + CoreApplication.rand.nextFloat() * 17;
			}
		}
	}

	/**
	 * Sends the cops of the player's target car back to it and clears the target; a null player or
	 * a player with no target is left alone.
	 */
	public void CancelPoliceAction(NeonPlayer p) {
		if (p != null && p.targetAuto != null) {
			p.targetAuto.getParent().CopsGoToCar();
			p.targetAuto = null;
		}
	}

	private void calcPlayerPositions() {
		// Players are spaced 360/count degrees apart on an ellipse centred at (500,
		// GAME_HEIGHT/2), with radii 170 and 0.17 × GAME_HEIGHT, starting at a random angle. For
		// example, 4 players with a start of 30 sit at 30, 120, 210 and 300 degrees. An empty list
		// skips the loop, so count 0 is never divided by.
		double angS = CoreApplication.rand.nextInt(360);
		float count = BaseGame.state().getPlayerList().size();
		int p = 0;
		for (ServerPlayerInfo pinfo : BaseGame.state().getPlayerList()) {
			// players are spread on an ellipse, starting at a random angle
			double angle = (float) (p++ * 360 / count + angS) * Math.PI / 180.0;
			PointF pos = new PointF((int) (500.0 + 170.0 * Math.sin(angle)),
					(int) (GameHelper.GAME_HEIGHT / 2.f + (GameHelper.GAME_HEIGHT * 0.17) * Math.cos(angle)));
			Player player = pinfo.getPlayer();
			if (player != null)
				player.setPosition(pos);
		}
	}

	@Override
	public void initPlayers() {
		CoreApplication.logMsg("initPlayers()");
		super.initPlayers();
		SparseArray<PlayerInfo> players = BaseGame.state().getPlayers();
		List<ServerPlayerInfo> playerList = BaseGame.state().getPlayerList();
		// The list is rebuilt under the players lock, scanning slots 1 to MAX_PLAYERS and skipping
		// entries whose remote device is disconnected.
		synchronized (BaseGame.state().getPlayers()) {
			playerList.clear();
			for (int p = 1; p <= PlayerGameState.MAX_PLAYERS; p++) {
				ServerPlayerInfo pinfo = (ServerPlayerInfo) players.get(p);
				if (pinfo != null && (pinfo.getRemote() == null || pinfo.getRemote().isConnected())) {
					Player player = pinfo.getPlayer();
					if (pinfo.isLocal()) {
						// Any existing player object is replaced. Local players get no remote
						// device and are connected through the activity; remote ones need a
						// connected device, or they keep their old player.
						player = new NeonPlayer(pinfo, null);
						NeonGame.activity().connectToPlayer(pinfo);
					} else {
						RemoteDevice remote = pinfo.getRemote();
						if (remote != null && remote.isConnected()) {
							player = new NeonPlayer(pinfo, remote);
						}
					}
					if (player != null) {
						pinfo.setPlayer(player);
						player.playerColor = pinfo.getPlayerColor();
						pinfo.setState(ControlHandler.PlayerState.PLAYING);
						// The player is attached, coloured and marked PLAYING before it joins the
						// list, so later readers of the list see a complete player.
						BaseGame.state().addPlayerToList(pinfo);
						player.initGraphic();
						addRenderingElement(player);
					}
				}
			}
			// Positions are computed only after the list is complete, because the spacing depends
			// on its final size.
			calcPlayerPositions();
			informPlayers(ControlHandler.PlayerState.PLAYING);
		}
	}

	public static int getMinPlacesCount() {
		return NeonGame.MAXCONSUMERS + 1 + NeonGame.MAXPUBOBJECTS;
	}

	@Override
	public boolean isPolygonSatisfying(Polygon polygon) {
		return polygon.getPlaces().size() >= getMinPlacesCount();
	}

	@Override
	public void gameStep(double ticks) {

		// Returning before super.gameStep freezes everything while paused, including the base step
		// and all three countdowns.
		if (NeonGame.state().isGamePaused()) {
			return;
		}

		super.gameStep(ticks);

		// rooms processing
		if (roomCreateInterval > 0.f) {
			// On expiry the interval is set to 0 and a room is opened if fewer than MAXROOM exist;
			// the next step re-arms it to between 2 and 4.3.
			if ((roomCreateInterval -= ticks) <= 0) {
				roomCreateInterval = 0;
				if (rooms.size() < NeonGame.MAXROOM) {
					OpenRoom();
				}
			}
		} else {
			roomCreateInterval = 2.f + CoreApplication.rand.nextFloat() * 2.3f;
		}

		// special food placing
		if (specialFoodInterval > 0.f) {
			if (policeActions.size() == 0) {
				specialFoodInterval -= ticks / 2.f;
			} else {
				specialFoodInterval -= ticks;
			}
			if (specialFoodInterval <= 0.f) {
				specialFoodInterval = 0;
				PlaceSpecialFood();
			}

		} else {
			if (policeActions.size() > 0) {
				// The re-arm range is 3.77 to 6.54 while police are active and 4.33 to 7.99
				// otherwise.
				specialFoodInterval = 3.77f + CoreApplication.rand.nextFloat() * 2.77f;
			} else {
				specialFoodInterval = 4.33f + CoreApplication.rand.nextFloat() * 3.66f;
			}
		}

		ProcessPolice(ticks);
	}

}
