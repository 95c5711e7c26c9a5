package display;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import cz.broukpytlik.neonbase.R;

import game.GameView;

/**
 * Shows the game on a projection display. Its GameView gets its renderer when the presentation is
 * created, so it can be resumed right after show().
 */
public class ProjectPresentation extends Presentation {
    private GameView gameView;

    public ProjectPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation);

        gameView = findViewById(R.id.game_view);
        gameView.initRenderer();
    }

    public GameView getSurfaceView() {
        return gameView;
    }
}
