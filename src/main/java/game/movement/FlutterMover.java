/*
 * Produces a periodic offset for a moving object. Each game step advances two independent phase
 * angles by their speed times the frame time and turns them into an x offset of amplitude times
 * cosine and a y offset of amplitude times sine. Callers read the result through getDeltaPosition,
 * which returns the same mutable PointF on every call.
 */
package game.movement;

import android.graphics.PointF;

import game.GameStepObject;

public class FlutterMover implements ObjectMover, GameStepObject {

   private final double flutterX;
   private final double flutterY;
   private double flutterAngleX;
   private double flutterAngleY;
   private final double flutterSpeedX;
   private final double flutterSpeedY;
   private final PointF deltaPosition = new PointF(0,0);
   private int gameStepPrio = -1;
   private boolean active;

   public FlutterMover(float flutterX, float flutterY, float flutterAngleX, float flutterAngleY, float flutterSpeedX, float flutterSpeedY) {
      // Starts active only when at least one amplitude is positive; otherwise the offset stays at
      // 0,0 until setActive(true) is called.
      this.active = flutterX > 0 || flutterY > 0;
      this.flutterX = flutterX;
      this.flutterY = flutterY;
      this.flutterAngleX = flutterAngleX;
      this.flutterAngleY = flutterAngleY;
      this.flutterSpeedX = flutterSpeedX;
      this.flutterSpeedY = flutterSpeedY;
   }

   @Override
   public void setActive(boolean newActive) {
      this.active = newActive;
   }

   @Override
   public void gameStep(double lastFrameTime) {
      if(active) {
         flutterAngleX += flutterSpeedX * lastFrameTime;
         flutterAngleY += flutterSpeedY * lastFrameTime;
         deltaPosition.x = (float)(flutterX * Math.cos(flutterAngleX));
         deltaPosition.y = (float)(flutterY * Math.sin(flutterAngleY));
         flutterAngleX = normalizeAngle(flutterAngleX);
         flutterAngleY = normalizeAngle(flutterAngleY);
      }
   }

   @Override
   public PointF getDeltaPosition() {
      return deltaPosition;
   }

   @Override
   public int getGameStepPrio() {
      return gameStepPrio;
   }

   @Override
   public void setGameStepPrio(int gameStepPrio) {
      this.gameStepPrio = gameStepPrio;
   }

   /**
    * Shifts the angle by one full turn once it passes ±6.5, just beyond 2π, so it stays bounded;
    * cosine and sine give the same values after the shift.
    */
   private double normalizeAngle(double angle) {
      if(angle > 6.5)
         angle -= Math.PI * 2;
      if(angle < -6.5)
         angle += Math.PI * 2;
      return angle;
   }
}
