/*
 * Adds a four-square test menu to the exit/pause message and chooses what a leading policajt
 * should chase. switchExitGameMessage shows or hides the square banners together with the exit
 * banner. touchExitMessage hit-tests a touch against them and runs the matching action on shared
 * game data, and scoreViewPrintBanners draws them. getNearestDolarOrPlayer prefers a nearby dollar
 * that nobody nearer is chasing, unless a player is much closer.
 */
package game;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;

import app.BaseActivity;

import cz.broukpytlik.core.R;

import game.elements.Banner;
import game.elements.ComputerPolicajt;
import game.elements.Element;
import game.elements.PoliceAction;
import game.elements.SpecFood;
import game.elements.player.Player;

public class NeonGameState extends BaseGameState
{

    private final Banner squareBanner1 = new Banner();
    private final Banner squareBanner2 = new Banner();
    private final Banner squareBanner3 = new Banner();
    private final Banner squareBanner4 = new Banner();

    @Override
    public void switchExitGameMessage(boolean show) {
        // Acts only on a change of state. Hiding while shown removes all five banners, and showing
        // while hidden adds them. A repeated call with the same value only re-stores the flag and
        // refreshes the score view.
        if (showExitGameMessage && !show) {
            exitBanner.remove();
            squareBanner1.remove();
            squareBanner2.remove();
            squareBanner3.remove();
            squareBanner4.remove();
        }

        if (!showExitGameMessage && show) {
            exitGameMessageTime = System.currentTimeMillis();
            exitBanner.add(CoreGame.getString(R.string.game_menu), CoreGame.getString(R.string.game_touch_to_pause));
            // Colours are ARGB with alpha 0x80, so every square is half transparent.
            squareBanner1.addSquareBanner("Testing\nPřivolat policajty\n:-'(",true, true, 0x80000080);
            squareBanner2.addSquareBanner("Testing\nOdvolat policajty\n:-)",false, true, 0x80008000);
            squareBanner3.addSquareBanner("Testing\n"+CoreGame.getString(R.string.game_gameover_action)+"\n:-(",true, false, 0x80800000);
            squareBanner4.addSquareBanner("Testing\nMínus jeden život\n:-/",false, false, 0x80000080);
        }
        setShowExitGameMessage(show);
        BaseActivity.updateScoreView();
    }

    @Override
    void touchExitMessage(PointF touch) {
        // Banners are tested in order 1 to 4 and the first hit wins. A touch outside all of them
        // toggles pause. Banners 1, 2 and 4 also zero touchTime and hide the message after acting.
        if (squareBanner1.contains(touch.x, touch.y)) {
            zavolatPolicajty();
            touchTime = 0;
            switchExitGameMessage(false);
        }
        else
            if (squareBanner2.contains(touch.x, touch.y)) {
                odvolatPolicajty();
                touchTime = 0;
                switchExitGameMessage(false);
            }
        else
                if (squareBanner3.contains(touch.x, touch.y)) {
                    callGameOver();
        }
        else
                    if (squareBanner4.contains(touch.x, touch.y)) {
                        zabitPacmana();
                        touchTime = 0;
                        switchExitGameMessage(false);
                    }
        else
        togglePauseGame();
    }

    @Override
    void scoreViewPrintBanners(Canvas canvas, ScoreView scoreView) {

        scoreView.printBanner(canvas, squareBanner1);
        scoreView.printBanner(canvas, squareBanner2);
        scoreView.printBanner(canvas, squareBanner3);
        scoreView.printBanner(canvas, squareBanner4);
    }

    // =================
    // PoliceAction

    void zavolatPolicajty() {
        PoliceAction pa = PoliceAction.CreatePoliceAction(null);
        // Only the add runs under the scene lock, so it cannot interleave with other blocks
        // synchronized on BaseGame.scene().
        synchronized (BaseGame.scene()) {
            NeonGame.game().policeActions.add(pa);
        }
    }

    private void odvolatPolicajty() {
        for (PoliceAction action : NeonGame.game().policeActions) {
            // Actions already on RECALL are left as they are, so CopsGoToCar goes only to the
            // others.
            if (action.getCommand() == PoliceAction.Command.RECALL) continue;
            action.CopsGoToCar();
        }
    }

    private void zabitPacmana() {
        for (ServerPlayerInfo pinfo : getPlayerList()) {
            final Player player = pinfo.getPlayer();

            // Each player goes to the bottom edge, half its size past the nearer side border. For
            // example, a 40-wide player at x 100 in an 800-wide area lands at x -20.
            player.getPosition().y = (BaseGame.game().getGameArea().height() - player.getSize().y / 2f);
            if (player.getPosition().x < BaseGame.game().getGameArea().centerX()) {
                player.getPosition().x = ( - player.getSize().x / 2f);
            } else {
                player.getPosition().x = (BaseGame.game().getGameArea().width() + player.getSize().x / 2f);
            }
            player.lostLife();

            // new Handler() binds to the calling thread's Looper, so this needs a thread that has
            // one. After 7 seconds, a player still outside the area is pulled back by adaptToArea.
            new Handler().postDelayed(() -> {
                if (!NeonGame.game().getGameArea().contains(player.getPosition().x, player.getPosition().y)) {
                    player.adaptToArea(player.getPosition(), BaseGame.game().getGameArea(), player.getSize());
                }
            }, 7000);
        }
    }

    /**
     * PoliceAction Vrátí nejbližší $ nebo nejbližšího pacmana
     * @param firstPolicajt první policajt, ten který se snaží dostat k penězům
     * @param nearestDolar nejbližší dolar, o který se snaží první policajt
     * @param nearestPlayer nejbližší hráč; když chybí, dohledá se
     * @return objekt, kterého chceme policajty odchytit, buď pacman někde v celém areálu
     * nebo $, ten co je nejblíž objektu, který mají policajty co nejdříve najít
     */
    public Element getNearestDolarOrPlayer(ComputerPolicajt firstPolicajt, SpecFood nearestDolar, Player nearestPlayer) {
        if (nearestDolar != null) {
            return nearestDolar;
        }

        float dx, dy;
        double dist = 0;
        for (SpecFood element : NeonGame.game().dolarElements) {
            dx = firstPolicajt.getPosition().x - element.getPosition().x;
            dy = firstPolicajt.getPosition().y - element.getPosition().y;
            double len = Math.sqrt(dx * dx + dy * dy);
            // Only dollars within 400 units count. A dollar whose targettedBy element is at least
            // as close to it as this policajt is skipped.
            if (len > 400) continue;

            if (element.targettedBy != null) {
                dx = element.targettedBy.getPosition().x - element.getPosition().x;
                dy = element.targettedBy.getPosition().y - element.getPosition().y;
                double tLen = Math.sqrt(dx * dx + dy * dy);
                if (tLen <= len) continue;
            }
            // dist stays 0 until a dollar qualifies, so the first one is taken and later ones
            // replace it only when strictly closer.
            if (dist == 0 || len < dist) {
                dist = len;
                nearestDolar = element;
            }
        }
        if (nearestPlayer == null) {
            nearestPlayer = getNearestPlayer(firstPolicajt.getPosition());
        }
        if (nearestPlayer != null) {
            dx = firstPolicajt.getPosition().x - nearestPlayer.getPosition().x;
            dy = firstPolicajt.getPosition().y - nearestPlayer.getPosition().y;
            // The player distance is tripled, so a player wins only at under a third of the best
            // dollar's distance. A dollar at 300 loses to a player at 90 (270) but beats one at
            // 120 (360). With no dollar the player is returned, and with neither the result is
            // null.
            double lenPlayer = 3 * Math.sqrt(dx * dx + dy * dy);
            if (dist == 0 || lenPlayer < dist) {
                return nearestPlayer;
            }
        }
        return nearestDolar;
    }
}
