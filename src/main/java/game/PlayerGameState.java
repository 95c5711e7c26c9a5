/*
 * Tracks session players. players maps numbers 1 to 8 to their info, and playerColors maps colours
 * 1 to 8 to their owner; both change together under the players lock. playerList holds the entries
 * checked for game over. A game-over timestamp controls when the game-over screen, its restart
 * hint and the demo appear.
 */
package game;

import android.util.SparseArray;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import network.ControlHandler;

public class PlayerGameState extends GameState {

	public static final int MAX_PLAYERS = 8;
	public static final int PLAYER_COLORS = 8;

	private final List<ServerPlayerInfo> playerList = new LinkedList<ServerPlayerInfo>(); 

	private final SparseArray<PlayerInfo> players = new SparseArray<PlayerInfo>();
	private final SparseArray<PlayerInfo> playerColors = new SparseArray<PlayerInfo>();
	
	static final int SHOW_GAMEOVER_TIMEOUT = 5000;
	static final int CAN_SELECTION_AFTER_GAMEOVER_TIMEOUT = 5000;
	private long timeGameOver = 0;
	
	/**
	 * Static and rebuilt on each getSortedPlayers call. Players are ordered by score descending,
	 * then by number ascending. The comparator returns 0 only for equal objects, so different
	 * players with the same score are both kept.
	 */
	private static final Set<PlayerInfo> sortedPlayers = new TreeSet<PlayerInfo>(new Comparator<PlayerInfo>() {

		@Override
		public int compare(PlayerInfo p1, PlayerInfo p2) {
			if(p1.equals(p2))
				return 0;
			final int score1 = p1.getScore();
			final int score2 = p2.getScore();
			if(score1 > score2)
				return -1;
			if(score1 < score2)
				return 1;
			if(p1.playerNumber > p2.playerNumber)
				return 1;
			return -1;
		}
	});
	
	public List<ServerPlayerInfo> getPlayerList() {
		return playerList;
	}

	public void addPlayerToList(ServerPlayerInfo player) {
		playerList.add(player);
	}
	
	public void resetPlayers() {
		synchronized (players) {
			players.clear();
			playerColors.clear();
			playerList.clear();
		}
	}
	
	public SparseArray<PlayerInfo> getPlayers() {
		return players;
	}

	public int getNextFreePlayerNumber(int number) {
		synchronized (players) {
			if(players.size() >= MAX_PLAYERS)
				return 0;
			// Walks from number+1, wrapping 8 to 1, up to the first free key. With fewer than 8
			// taken, one turns up within 8 steps. For example, from 8 with 1 taken and 2 free, the
			// walk wraps to 1 and then returns 2.
			for(int i = MAX_PLAYERS; i > 0; i--) {
				number++;
				if(number > MAX_PLAYERS)
					number = 1;
				final PlayerInfo old = players.get(number);
				if(old == null)
					break;
			}
		}
		return number;
	}

	public int getNextFreePlayerColor(int color) {
		synchronized (players) {
			if(playerColors.size() >= MAX_PLAYERS)
				return 0;
			for(int i = MAX_PLAYERS; i > 0; i--) {
				color++;
				if(color > PLAYER_COLORS)
					color = 1;
				final PlayerInfo old = playerColors.get(color);
				if(old == null)
					break;
			}
		}
		return color;
	}

	public int changePlayerColor(PlayerInfo player) {
		synchronized (players) {
			// The nested lock is reentrant. The search starts after the current colour, so the
			// player moves to the next free one and the old one is released.
			final int newColor = getNextFreePlayerColor(player.getPlayerColor());
			if(newColor > 0) {
				playerColors.remove(player.getPlayerColor());
				player.setPlayerColor(newColor);
				playerColors.put(newColor, player);
				return newColor;
			}
		}
		return 0;
	}

	public Set<PlayerInfo> getSortedPlayers() {
		sortedPlayers.clear();
		synchronized (players) {
			for(int i = 1; i <= MAX_PLAYERS; i++) {
				final PlayerInfo player = players.get(i);
				// Remote players are listed only while connected, and local players with no remote
				// always are.
				if((player != null) && ((player.getRemote() == null) || player.getRemote().isConnected()))
					sortedPlayers.add(player);
			}
		}
		return sortedPlayers;
	}

	public void requestStartSelection() {
		if (isGameOver() && (timeSinceGameOver() > 10000)) {
			BaseGame.state().startDemo();
		}
	}

	public void requestStartGame() {
		final SparseArray<PlayerInfo> players= BaseGame.state().getPlayers();
		if(players.size() > 0) {
			if (players.size() >= 1) {
				BaseGame.state().startGame();
			} else {
				final PlayerInfo localPlayer = players.get(players.keyAt(0));
				if (localPlayer.isLocal()) {
					BaseGame.state().startGame();
				}
			}
		}
	}

	public void removePlayer(PlayerInfo player) {
		synchronized (players) {
			players.remove(player.playerNumber);
			playerColors.remove(player.getPlayerColor());
		}
	}

	public void addPlayer(PlayerInfo player) {
		synchronized (players) {
			player.playerNumber = getNextFreePlayerNumber(player.playerNumber);
			player.setPlayerColor(getNextFreePlayerColor(player.getPlayerColor()));
			players.put(player.playerNumber, player);
			playerColors.put(player.getPlayerColor(), player);
		}
	}
	
	public void playerGameOver(PlayerInfo gameOverPlayer) {
		gameOverPlayer.setState(ControlHandler.PlayerState.GAMEOVER);
		gameOverPlayer.setAlive(false);

		// The game ends once every playerList entry is game over. An existing timestamp is never
		// overwritten.
		if(!isGameOver()) {
			boolean allGameOver = true;
			for(PlayerInfo player : playerList) {
				if(!player.isGameOver())
					allGameOver = false;
			}
			if(allGameOver)
				gameOver();
		}
	}

	void gameOver() {
		timeGameOver = System.currentTimeMillis();
	}
	
	public long getTimeGameOver() {
		return timeGameOver;
	}

	public void setTimeGameOver(long timeGameOver) {
		this.timeGameOver = timeGameOver;
	}

	int timeSinceGameOver() {
		// 0 means no game over has been recorded, so no timeout here or in requestStartSelection
		// can pass.
		return timeGameOver == 0 ? 0: (int) (System.currentTimeMillis() - timeGameOver);
	}
	
	public boolean showGameOver() {
		return (isGameOver() && (timeGameOver != 0));
	}

	public boolean showGameOverRestart() {
		return (isGameOver() && (timeGameOver != 0) && (timeSinceGameOver() > SHOW_GAMEOVER_TIMEOUT));
	}

}
