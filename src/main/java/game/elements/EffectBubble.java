package game.elements;

import android.graphics.PointF;

import display.gl.BitmapTexture;

import game.BaseGame;

/**
 * A text or bitmap popup that drifts upward and removes itself from the scene once its lifetime
 * runs out. Its alpha and vertical squash are derived in render from the same countdown.
 */
public class EffectBubble extends TextElement {
    public float sizeFactor = 1;
    private double lifetime = 3;
    private double activeCounter = 3;

    public void setLifetime(double lifetime) {
        // Both values are reset together, so setting the lifetime also restarts the countdown.
        this.lifetime = lifetime;
        this.activeCounter = lifetime;
    }

    public EffectBubble(PointF pos, int stringId) {
        super(pos, stringId);
        setzOrder(17);
        outlineFactor = 16;
        setPrintTextSize(100);
        setDrawTextSize(50);
        textRatioX = 1.3f;
    }

    @Override
    public void gameStepFadeIn(double elapsedTime) {
        setElementState(Element.State.OPERATING);
    }

    @Override
    public void gameStepFadeOut(double elapsedTime) {
        setElementState(Element.State.DONE);
    }


    public void setBitmap(BitmapTexture texture) {
        if (texture == null) {
            return;
        }
        // The text size is taken from the bitmap height, so a null texture is ignored rather than
        // changing it.
        bitmapTextSize = (float) texture.getBitmap().getHeight();
        setBitmapTexture(texture);
        setGlElement(texture);
    }

    @Override
    public void gameStep(double elapsedTime) {
        super.gameStep(elapsedTime);

        // The rise rate is scaled by 1 / lifetime, so the bubble always climbs 234 units in total.
        // For example, a lifetime of 3 rises 78 per unit of time.
        getTextPos().y -= 234.0 * elapsedTime / lifetime;

        if (activeCounter > 0) {
            activeCounter -= elapsedTime;
            if (activeCounter <= 0) {
                // Clamping to 0 makes render's progress exactly 1. The guard on the counter above
                // means removeElement is called only once.
                activeCounter = 0;
                BaseGame.scene().removeElement(this);
            }

        }
    }

    @Override
    public void render() {
        // progress runs from 0 to 1. Alpha stays at 1 for the first half and then falls
        // linearly, e.g. 0.5 at progress = 0.75. The vertical ratio wobbles in 0.7-1.1, about 4.3
        // cycles per lifetime.
        float progress = (float) ((lifetime - activeCounter) / lifetime);

        float alpha = progress > 0.5f ? 2 - progress * 2 : 1;
        float ratioY = 0.9f - (float) Math.sin(progress * 27.0f) * 0.2f;

        setDrawRatio(textRatioX, ratioY);
        bitmapTexture.setPosition(getTextPos().x, getTextPos().y);
        bitmapTexture.setColor(getColor());
        bitmapTexture.setAlpha(alpha);
        bitmapTexture.render();
    }
}
