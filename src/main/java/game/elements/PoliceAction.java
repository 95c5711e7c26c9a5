/*
 * Runs one police or ambulance vehicle visit as a small state machine. CreatePoliceAction builds a
 * car that drives in from an off-screen edge toward a target player's x position. When the car
 * reports its arrival through targetHit, it releases policemen, and gameStep, programPolicajt and
 * targetHit then steer them toward dollars or players until the timers expire. A caught player is
 * escorted into the car, which then leaves for the opposite edge; on reaching it, the arrested
 * players are put back, lose a life and get control again. The static duration is shared by all
 * actions and grows with each arrival, which lengthens later visits and speeds up their policemen.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import game.BaseGame;
import game.GameHelper;
import game.NeonGame;
import game.NeonSpriteFactory;
import game.ServerPlayerInfo;
import game.elements.player.NeonPlayer;
import game.elements.player.Player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import media.MediaManager;

public class PoliceAction extends Element {

   /**
    * Base number of policemen released per arrival. vypustitPolicajty adds one after 180 s and
    * another after 540 s of game time, so 2 becomes at most 4.
    */
   public static int MAXPOLICEMEN = 2;


   /**
    * Restores the shared duration to 25 s, so the next arrival of any action again gets a 25 s
    * TARGET_SINGLE/TARGET_MULTI window.
    */
   public static void resetDurationstep() {
      duration = MINDURATION;
   }

   /**
    * States of the action: ARRIVE is set in init, TARGET_SINGLE or WAIT on arrival, TARGET_MULTI
    * after 10 s, RECALL by CopsGoToCar, and DEPART by DepartAuto.
    */
   public enum Command {
      NOTHING( 0, "NOTHING" ),    // inicialna
      ARRIVE( 1, "ARRIVE" ),      // prichadza do hry
      DEPART( 2, "DEPART" ),      // odchadza
      TARGET_SINGLE( 3, "TARGET_SINGLE" ),
      TARGET_MULTI( 4, "TARGET_MULTI" ),
      RECALL( 5, "RECALL" ),      // policajti sa vrataju
      WAIT( 6, "WAIT" ),
      ;
      private int value;

      private String name;

      Command( int value, String name ) {
         this.value = value;
         this.name = name;
      }

      @Override
      public String toString() {
         return name;
      }
   }  // Command

   /**
    * Field initializers run before the constructor body, and init always sets ARRIVE, so NOTHING
    * is not seen after construction unless setCommand is called with it.
    */
   private Command command = Command.NOTHING;

   public Command getCommand() {
      return command;
   }

   public void setCommand( Command command ) {
      this.command = command;
   }

   /**
    * lifetime is clamped to timeToLive in gameStep, so the test lifetime == timeToLive means the
    * deadline has passed; arrival and CopsGoToCar reset lifetime and set a new timeToLive.
    */
   private double lifetime = 0;
   private double timeToLive = 0;

   /**
    * Every branch of init creates the car, so auto is non-null once the constructor returns.
    */
   private ComputerAuto auto = null;

   ComputerAuto getAuto() {return auto;}

   /**
    * Set in init, on arrival when no player was given, or by Escort; cleared when the departing
    * car reaches its leave position.
    */
   NeonPlayer targetPlayer = null;

   public NeonPlayer getTargetPlayer() {
      return targetPlayer;
   }

   // Policajti vypusteni patriaci vozidlu
   public Set<ComputerPolicajt> policeElements = new HashSet<ComputerPolicajt>();



   /**
    * Bounds and growth of the shared duration: 25, 35, 45, 50, 50, ... across successive arrivals
    * that release policemen.
    */
   private static final double MINDURATION = 25.0;
   private static final double MAXDURATION = 50.0;
   private static final double DURATIONSTEP = 10.0;

   private static double duration = MINDURATION;

   /**
    * Private, so instances come only from CreatePoliceAction, which also adds them to the scene.
    */
   private PoliceAction( NeonPlayer playerObject ) {
      init( playerObject );
   }

   /**
    * A null player is replaced by the most wobbly player. The ambulance texture is used only when
    * the chosen player has one life or fewer; with no player at all, the police car is used.
    */
   private void init( NeonPlayer playerObject ) {
      if ( playerObject == null ) {
         playerObject = chooseMaxPlayer();
      }
      if ( playerObject != null ) {
         // zvoli typ vozidla
         if ( playerObject.getPlayerInfo().getLives() > 1 ) {
            auto = NeonSpriteFactory.CreateAuto( NeonGame.helper().tex_police );
         }
         else {
            auto = NeonSpriteFactory.CreateAuto( NeonGame.helper().tex_ambulance );
         }
      }
      else {
         // No player could be chosen; the car comes anyway, and targetHitAuto will later either
         // find a player or switch to WAIT.
         auto = NeonSpriteFactory.CreateAuto( NeonGame.helper().tex_police );
      }
      auto.setParent( this );
      // zvoli poziciu
      float sourceY = NeonGame.game().getGameArea().height() - auto.getSize().y / 2.0f + 20;
      float sourceX, targetX;
      // z ktorej strany prisiel
      if ( playerObject != null ) {
         this.targetPlayer = playerObject;
         // Marks the player as targeted by this car; the link is cleared when the car finishes
         // departing.
         playerObject.targetAuto = auto;
         sourceX = playerObject.getPosition().x;
      }
      else {
         // Without a target, the car stops at centerX - 200, centerX or centerX + 200, picked by
         // nextInt(3) - 1 giving -1, 0 or 1.
         sourceX = NeonGame.game().getGameArea().centerX() + ( CoreApplication.rand.nextInt(3) - 1 ) * 1000.0f / 5.0f;
      }
      // set target
      setCommand( Command.ARRIVE );
      // The stop point takes the target's x; sourceX is then reused below for the off-screen
      // start.
      auto.destinationPos = new PointF( sourceX, sourceY );
      // target from Left or Right
      boolean fromRight;
      // A stop right of center starts the car beyond the left edge, heading 0, and leaves beyond
      // the right edge. A stop left of center does the reverse. Exactly at center, a coin flip
      // decides.
      if ( auto.destinationPos.x > NeonGame.game().getGameArea().centerX() ) {
         fromRight = true;
      }
      else if ( auto.destinationPos.x < NeonGame.game().getGameArea().centerX() ) {
         fromRight = false;
      }
      else {
         fromRight = CoreApplication.rand.nextBoolean();
      }
      if ( fromRight ) {
         sourceX = -auto.getSize().x / 2.0f;
         targetX = NeonGame.game().getGameArea().width() + auto.getSize().x / 2.0f;
         auto.setDirection( 0.0f );
      }
      else {
         sourceX = NeonGame.game().getGameArea().width() + auto.getSize().x / 2.0f;
         targetX = -auto.getSize().x / 2.0f;
         auto.setDirection( 180.0f );
      }
      // vector set source position
      auto.setPosition( new PointF( sourceX, sourceY ));
      // vector set leave position
      auto.leavePosition = new PointF( targetX, sourceY );
      // add to scene
      NeonGame.scene().addElement( auto );

      // signalizacia
      if ( playerObject != null ) {
         // The siren matches the texture choice above; no siren sounds when there is no target
         // player.
         if( playerObject.getPlayerInfo().getLives() > 1 ) {
            BaseGame.mediaManager().play( MediaManager.Media.FX_POLICE );
         }
         else {
            BaseGame.mediaManager().play( MediaManager.Media.FX_AMBULANCE );
         }
      }
   }

   @Override
   public void onRemove() {
      // Undoes the bookkeeping so neither the car nor any released policeman outlives the action.
      NeonGame.game().policeActions.remove( this );
      // death of vehicle
      NeonGame.scene().removeElement( auto );
      // death of Policajt
      for ( ComputerPolicajt policajt : policeElements ) {
         NeonGame.scene().removeElement( policajt );
      }
   }

   public static PoliceAction CreatePoliceAction( NeonPlayer targetPlayer ) {
      // Returns null for a given target that is dead, invisible, dead per its player info, or
      // already without control (for example, already arrested). A null target is allowed and is
      // resolved in init, so callers must handle a null result.
      if (    targetPlayer != null
           && (    (    targetPlayer.playerAlive == false )
                || ( targetPlayer.visible == false )
                || ( targetPlayer.getPlayerInfo().isAlive() == false )
                || ( targetPlayer.hasControl == false ) ) )
      {
         return null;
      }
      // vytvori poliacu
      PoliceAction policeAction = new PoliceAction( targetPlayer );
      // This name appears in the log messages through getName.
      policeAction.setName( "action" );
      NeonGame.scene().addElement( policeAction );

      // Start Play Sound
      BaseGame.mediaManager().play( MediaManager.Media.FX_ALERT1 );
      // return object
      return policeAction;
   }



   // len kym auto je pred Archom miestom
   public boolean canPlaceMedikit() {
      // True only while the car is arriving or its policemen are hunting; NOTHING, WAIT, RECALL
      // and DEPART return false.
      if ( command == Command.ARRIVE ) {
         return true;
      }
      if ( command == Command.TARGET_SINGLE ) {
         return true;
      }
      if ( command == Command.TARGET_MULTI ) {
         return true;
      }
      return false;
   }


   // vypusti policajta z vozidla
   public void vypustitPolicajty(NeonPlayer targetPlayer) {
      // Example: at 200 s of game time 3 policemen come out, and at 600 s 4 do.
      int numPolicajti = MAXPOLICEMEN;
      if ( NeonGame.state().getGameTime() > 180.0f )
      {
         numPolicajti++;
      }
      if ( NeonGame.state().getGameTime() > 540.0f )
      {
         numPolicajti++;
      }
      for ( int i = 0; i < numPolicajti; i++ )
      {
         ComputerPolicajt policajt = NeonSpriteFactory.CreatePolicajt();
         policajt.setParent( this );

         policeElements.add( policajt );

         // set automobile source position
         PointF autoPos = auto.getPosition();
         // policajt z auta vylezie
         policajt.setPosition( new PointF( autoPos.x + ( i - 0.5f ) * 40.0f , autoPos.y - 40.0f ) );
         // All policemen start on the same player; programPolicajt may later retarget each one to
         // a nearer dollar or player.
         policajt.targetObject = targetPlayer;
         policajt.setCommand( ComputerPolicajt.Command.TARGET );
         // add to scene
         NeonGame.scene().addElement( policajt );
      }
   }



   /**
    * Sends the car to the leave position fixed in init. Reaching it calls targetHitAuto in DEPART,
    * which removes the action and releases the arrested players.
    */
   public void DepartAuto()
   {
      setCommand( Command.DEPART );
      auto.destinationPos = auto.leavePosition;
      auto.setFlutter(true);

      // speed
      auto.setSpeed( 123.0f );

      // Start Play Sound
      BaseGame.mediaManager().play( MediaManager.Media.FX_CARLEFT );

      // An extra ambulance sound plays only when someone is being carried away.
      if ( auto.arrestedPlayers.size() > 0 ) {
         BaseGame.mediaManager().play( MediaManager.Media.FX_AMBULANCE );
      }
   }


   /**
    * True once every released policeman has been removed through GetInCar. gameStep then departs
    * from TARGET_SINGLE, TARGET_MULTI or RECALL.
    */
   private boolean CanAutoLeave() {
      if ( policeElements.size() == 0 ) {
         return true;
      }
      return false;
   }


   /**
    * Starts a 20 s recall window; if it expires, the car departs even if some policemen are still
    * out.
    */
   public void CopsGoToCar() {
      setCommand( Command.RECALL );
      lifetime = 0;
      timeToLive = 20.0;

      // ak sa vracaju, urychlime to
      for ( ComputerPolicajt policajt : policeElements ) {
         // Policemen already walking back or escorting keep their current task; only those still
         // hunting are tinted, sent back and sped up to at least 99.
         if ( policajt.getCommand() != ComputerPolicajt.Command.GO_TO_CAR &&
                 policajt.getCommand() != ComputerPolicajt.Command.ESCORT_MASTER &&
                 policajt.getCommand() != ComputerPolicajt.Command.ESCORT_SLAVE ) {
            policajt.setColor( 0xC08080FF );
            policajt.GoToCar();
            policajt.setMoving( false );
            if ( policajt.getSpeed() < 99.0f )
               policajt.setSpeed( 99.0f );
         }
      }
   }

   /**
    * Removing the last policeman makes CanAutoLeave true on the next gameStep.
    */
   public void GetInCar( ComputerPolicajt policajt ) {
      // odstranime policajta
      NeonGame.scene().removeElement( policajt );
      policeElements.remove( policajt );
   }

   /**
    * Dispatches a reached-target event either to the car handler or to the policeman handler.
    */
   void targetHit( Computer object ) {
      if ( object == auto ) {
         targetHitAuto();
      }
      if ( object instanceof ComputerPolicajt ) {
         targetHitPolicajt( (ComputerPolicajt) object );
      }

   }

   /**
    * Reused by chooseMaxPlayer and cleared at the start of each call.
    */
   private List<ServerPlayerInfo>  maxPlayers = new LinkedList<ServerPlayerInfo>();

   /**
    * Skips dead players, and players whose object lacks control or stands outside the game area.
    * An info with a null player object is still counted, and if picked it yields null.
    */
   private NeonPlayer chooseMaxPlayer() {
      maxPlayers.clear();
      float wobbly_max = 0.0f;
      for ( ServerPlayerInfo playerInfo : NeonGame.state().getPlayerList() ) {
         // not alive
         if ( playerInfo.isAlive() == false ) continue;
         // not control
         if ( playerInfo.getPlayer() != null ) {
            NeonPlayer neonPlayer = (NeonPlayer) playerInfo.getPlayer();
            if ( !neonPlayer.hasControl ) {
               continue;
            }
            else {
               PointF neonPlayerPosition = neonPlayer.getPosition();
               if ( NeonGame.game().getGameArea().contains( neonPlayerPosition.x, neonPlayerPosition.y ) == false ) {
                  continue;
               }
            }
         }
         // ak sa stava najnebezpecnejsi
         if ( playerInfo.getWobbly() > wobbly_max ) {
            wobbly_max = playerInfo.getWobbly();
            // vymazeme co mame
            maxPlayers.clear();
         }
         // zatial najnebezpecnejsi
         if ( playerInfo.getWobbly() == wobbly_max ) {
            // pridame do zoznamu max
            maxPlayers.add( playerInfo );
         }
      }
      // nahodne zvoleny hrac z najnebezpecnejsich
      if ( maxPlayers.size() > 0 ) {
         int randomIndex = CoreApplication.rand.nextInt( maxPlayers.size() );
         return (NeonPlayer) maxPlayers.get( randomIndex ).getPlayer();
      }
      else
      {
         return null;
      }
   }


   /**
    * Handles the car reaching either its stop point (ARRIVE) or its leave point (DEPART); any
    * other state just stops the car and logs.
    */
   private void targetHitAuto() {
      if ( getCommand() == Command.ARRIVE ) {
         lifetime = 0;

         // vypusti policajta
         if ( targetPlayer == null ) {
            // A target is looked for again here because the players may have changed since init.
            targetPlayer = chooseMaxPlayer();
            if ( targetPlayer != null ) {
               targetPlayer.targetAuto = auto;
            }
         }
         if ( targetPlayer != null ) {
            vypustitPolicajty( targetPlayer );
            auto.destinationPos = null;
            setCommand( PoliceAction.Command.TARGET_SINGLE );
            // posun cas
            timeToLive = duration;

            duration += DURATIONSTEP;
            if ( duration > MAXDURATION ) duration = MAXDURATION;
         }
         else {
            setCommand( PoliceAction.Command.WAIT );
            // With nobody to arrest, the car idles for 5 to 7 s and then departs.
            timeToLive = CoreApplication.rand.nextFloat() * 2.0f + 5.0f;
         }
         auto.setFlutter(false);
      }
      else if ( getCommand() == Command.DEPART )  {
         // action bude vymazana
         NeonGame.scene().removeElement( this );

         // unlock player.
         targetPlayer = null;

         // Counts arrested players so each one is put down at a different x.
         int i = 0;

         // vyhadzeme arrestovanych
         for ( NeonPlayer neonPlayer : auto.arrestedPlayers ) {
            neonPlayer.targetAuto = null;
            neonPlayer.policajt = null;
            // move position
            neonPlayer.setPosition( new PointF( auto.leavePosition.x, GameHelper.GAME_HEIGHT ) );
            neonPlayer.adaptToArea( neonPlayer.getPosition(), NeonGame.game().getGameArea() );

            // Spreading direction depends on the side: x below 1000 pushes right, otherwise left,
            // by i * 1.2 widths, so the offsets are 0, 1.2w, 2.4w and so on.
            if ( neonPlayer.getPosition().x < 1000.0f ) {
               neonPlayer.getPosition().x += i++ * 1.2d * neonPlayer.getSize().x;
            }
            else
            {
               neonPlayer.getPosition().x -= i++ * 1.2d * neonPlayer.getSize().x;
            }
            // restore hasControl
            neonPlayer.hasControl = true;

            // hodnota alkoholu
            neonPlayer.detoxize();

            // smrt hraca
            neonPlayer.lostLife();

            // ukaze hraca
            neonPlayer.visible = true;
         }
         // Cleared after the loop, because clearing during the for-each would break the iteration.
         auto.arrestedPlayers.clear();
         // policajti mu zabudli aj KDE bol
         for ( ServerPlayerInfo playerInfo : NeonGame.state().getPlayerList() ) {
            if ( playerInfo.getPlayer() == null ) continue;
            NeonPlayer neonPlayer = (NeonPlayer) playerInfo.getPlayer();
            if ( neonPlayer.targetAuto == this.auto ) {
               neonPlayer.targetAuto = null;
            }
         }


      }
      else {
         // Unexpected arrival, for example while in WAIT or RECALL: the car is stopped and the
         // state is logged.
         auto.targetObject = null;
         auto.destinationPos = null;
         auto.setMoving( false );
         auto.setFlutter(false);
         CoreApplication.logMsg( String.format( Locale.ENGLISH, "PoliceAction.targetHitAuto() command=%s", command.toString() ), true );
      }
   }

   private void targetHitPolicajt( ComputerPolicajt policajt ) {
      // err records how far the handler got, so the catch log shows which branch failed.
      int err = 0;
      try {
         if ( policajt.getCommand() == ComputerPolicajt.Command.GO_TO_CAR ) {
            err = 1;
            // A returning policeman touching the car leaves the scene.
            GetInCar( policajt );
         }
         else if ( policajt.getCommand() == ComputerPolicajt.Command.TARGET ) {
            // ak bol cielom Dolar
            if ( policajt.targetObject instanceof SpecFood ) {
               err = 2;
               SpecFood dolar = (SpecFood) policajt.targetObject;
               // vyhadzeme dolar
               NeonGame.game().dolarElements.remove( dolar );
               NeonGame.game().dolarElementsTargetted.remove( dolar );
               // leave dolar
               dolar.elementLeave( 3.0 );
               // policajt muchol dolar
               EffectBubble bubble = new EffectBubble( dolar.getPosition(), 0xFFFF40C0 );
               bubble.setLifetime( 4.0 );
               bubble.setBitmap(NeonGame.helper().tex_herz);
               bubble.getGlElement().setRotation( 0.0f );
               NeonGame.scene().addElement( bubble );
               policajt.setColor( 0xC0FF80FF );
               policajt.GoToCar();
            }
            // ak bol cielom NeonPlayer
            else if ( policajt.targetObject instanceof Player ) {
               // Catching a player: every other policeman of this action chasing the same player
               // becomes an escort follower.
               err = 3;
               CoreApplication.logMsg( String.format( "PoliceAction.targetHitPolicajt() command=%s", command.toString() ), true );
               // vsade to posunu
               tmpPolicajti.clear();
               for ( ComputerPolicajt pol : policeElements ) {
                  if ( policajt == pol ) continue;
                  if ( pol.targetObject == policajt.targetObject ) {
                     tmpPolicajti.add( pol );
                  }
               }
               err = 5;
               Escort( (NeonPlayer)policajt.targetObject, policajt, tmpPolicajti );
               // mazeme z vasetkych aut
               err = 6;
               // Policemen of other actions lose this player as a target, so only one car holds
               // them.
               for ( PoliceAction action : NeonGame.game().policeActions ) {
                  if ( this == action ) continue;
                  for ( ComputerPolicajt currentPolicajt : action.policeElements ) {
                     if ( currentPolicajt.targetObject == policajt.targetObject ) {
                        currentPolicajt.targetObject = null;
                        currentPolicajt.hasTarget = false;
                     }
                  }
               }

               // concentrate players
               NeonGame.game().rotateCorners();
               // callpolice players
               if ( NeonGame.game().callPolicePlayer != null ) {
                  NeonGame.game().callPolicePlayer = null;
               }
            }
         }
         else if ( policajt.getCommand() == ComputerPolicajt.Command.ESCORT_MASTER ) {
            err = 4;
            // The escorted player is unlinked and hidden while inside the car; targetHitAuto in
            // DEPART shows them again.
            policajt.escortTarget.policajt = null;
            policajt.escortTarget.visible = false;
            policajt.GoToCar();
            // porovnaj so svojimi
            for ( ComputerPolicajt pol : policeElements ) {
               // Followers of the same escorted player also walk back, so the car can leave once
               // they are all inside.
               if ( pol.followObject == policajt.escortTarget ) {
                  pol.GoToCar();
               }
            }
         }
      }
      catch ( Exception e ) {
         CoreApplication.logMsg( String.format( Locale.ENGLISH, "PoliceAction.targetHitPolicajt() err=%d e=%s", err, e.getMessage() ), true );
      }
   }

   /**
    * Scratch list reused by targetHitPolicajt and cleared before each fill.
    */
   private ArrayList<ComputerPolicajt> tmpPolicajti = new ArrayList<ComputerPolicajt>();

   /**
    * Returns at once while moveInterval is positive, so retargeting runs only when that counter
    * allows it.
    */
   public void programPolicajt(ComputerPolicajt policajt) {
      if ( policajt.moveInterval > 0 ) {
         return;
      }
      try {
         if ( policajt.getCommand() == ComputerPolicajt.Command.TARGET ) {
            // The current dollar target, if any, is handed to the search together with the shared
            // target player (only in TARGET_SINGLE).
            SpecFood dolarSave = null;
            if (    ( policajt.targetObject instanceof SpecFood )
                 && ( ( (SpecFood) policajt.targetObject ).getType() == Food.Type.DOLAR ) )
            {
               dolarSave = (SpecFood) policajt.targetObject;
            }
            NeonPlayer playerShared = null;
            if ( getCommand() == Command.TARGET_SINGLE ) {
               playerShared = targetPlayer;
            }
            // search for nearest Dolar and Player
            Element nearest = NeonGame.state().getNearestDolarOrPlayer( policajt, dolarSave, playerShared );

            SpecFood nearestDolar = null;
            if ( ( nearest instanceof SpecFood ) && ( ( (SpecFood) nearest ).getType() == Food.Type.DOLAR ) ) {
               nearestDolar = (SpecFood) nearest;
            }
            // ak je cielom ine ako najblizsi Dolar || najblizsi hrac
            if ( policajt.targetObject != nearest ) {
               // ak najblizsi Dolar je
               if ( nearestDolar != null ) {
                  // ak je cielom mojim niekde vo voze
                  if ( nearestDolar.targettedBy instanceof ComputerPolicajt ) {
                     // When the nearest dollar is claimed by another policeman, that claim is
                     // dropped and this policeman takes it over. If the claimant is this same
                     // policeman, it is only logged, and its target is reset just below.
                     if ( nearestDolar.targettedBy == policajt ) {
                        CoreApplication.logMsg( String.format("PoliceAction[%s].programPolicajt() dolar.targettedBy == policajt[%s] command=%s", getName(), policajt.getName(), policajt.getCommand().toString() ) );
                     }
                     ComputerPolicajt other = ((ComputerPolicajt)nearestDolar.targettedBy );
                     other.targetObject = null;
                     other.hasTarget = false;
                  }
                  nearestDolar.targettedBy = policajt;
                  NeonGame.game().dolarElementsTargetted.add( nearestDolar );
               }
               // target set
               policajt.targetObject = (SceneElement) nearest;


               // update target
               policajt.hasTarget = true;
            }
            // update bahvior  FOsunu sa k playerovi
            if ( policajt.targetObject instanceof Player ) {
               NeonPlayer neonPlayer = (NeonPlayer) policajt.targetObject;
               // ak vypadli z hry, prestavaju sa zaujimat
               if (    ( neonPlayer.playerAlive == false )
                    || ( neonPlayer.hasControl == false )
                    || ( neonPlayer.getPlayerInfo().isAlive() == false ) )
               {
                  policajt.targetObject = null;
                  policajt.escortTarget = null;
                  policajt.hasTarget = false;
               }
               policajt.MovingTargetMove();
            }
            // pohol sa k dolaru
            else if ( policajt.targetObject instanceof SpecFood ) {
               // ak niektory hrac ho popadol
               SpecFood dolar = (SpecFood) policajt.targetObject;
               // A dollar missing from both lists was collected or removed, so the chase stops.
               if (     !NeonGame.game().dolarElements.contains( dolar )
                     && !NeonGame.game().dolarElementsTargetted.contains( dolar ) )
               {
                  policajt.targetObject = null;
                  policajt.hasTarget = false;
               }
               // zase sa hybe k dolaru
               if ( policajt.targetObject != null ) {
                  policajt.targetMove();
               }
            }
            else if ( policajt.targetObject == null ) {
               CoreApplication.logMsg( String.format(  "PoliceAction[%s].programPolicajt() policajt[%s].targetObject == null? command=%s", getName(), policajt.getName(), policajt.getCommand().toString() ) );
               policajt.GoToCar();
            }
         }
         else if ( policajt.getCommand() == ComputerPolicajt.Command.GO_TO_CAR ) {
            policajt.targetMove();
         }
         else if ( policajt.getCommand() == ComputerPolicajt.Command.ESCORT_MASTER ) {
            policajt.targetMove();
         }
         else if ( policajt.getCommand() == ComputerPolicajt.Command.ESCORT_SLAVE ) {
            policajt.EscortMove();
         }

         else {
            CoreApplication.logMsg( String.format( "PoliceAction[%s].programPolicajt() [%s] nothing to do? command=%s", getName(), policajt.getName(), policajt.getCommand().toString() ) );
         }
      }
      catch ( Exception e ) {
         CoreApplication.logMsg( String.format( "PoliceAction[%s].programPolicajt() [%s] err=%s", getName(), policajt.getName(), e.getMessage() ), true );
      }

   }

   @Override
   public void gameStep( double elapsedTime ) {
      // The base step runs even while paused; only the action's timers and commands stop.
      super.gameStep( elapsedTime );
      if ( NeonGame.state().isGamePaused() ) {
         return;
      }
      // Clamping lets the exact equality tests below detect the deadline.
      lifetime += elapsedTime;
      if ( lifetime > timeToLive ) {
         lifetime = timeToLive;
      }
      // executes command
      switch ( command ) {
         case TARGET_SINGLE:
            // After 10 s, TARGET_SINGLE becomes TARGET_MULTI, and programPolicajt no longer passes
            // the shared target player.
            if ( lifetime > 10.0 ) {
               setCommand( Command.TARGET_MULTI );
            }
            // ak nemame nikoho, odchadzame
            if ( CanAutoLeave() ) {
               DepartAuto();
            }
            break;
         case TARGET_MULTI:
            // The lifetime > 0 guard keeps a state whose timeToLive is 0 from expiring at once,
            // since the clamp would make both values 0.
            if ( lifetime > 0 )
            if ( lifetime == timeToLive ) {
               CopsGoToCar();
            }
            // ak nemame nikoho, odchadzame
            if ( CanAutoLeave() ) {
               DepartAuto();
            }
            break;
         case WAIT:
            if ( lifetime > 0 )
            if ( lifetime == timeToLive ) {
               DepartAuto();
            }
            break;
         case RECALL:
            if ( lifetime > 0 )
            if ( lifetime == timeToLive ) {
               DepartAuto();
            }
            // ak nemame nikoho, odchadzame
            if ( CanAutoLeave() ) {
               DepartAuto();
            }
            break;
         case DEPART:
            break;
         case NOTHING:
            break;
         default:
            break;
      }

      // speed up
      if (    ( command == Command.TARGET_SINGLE )
           || ( command == Command.TARGET_MULTI ) )
      {
         // kolko speedup
         double speedRatio = 0.5 * ((duration - MINDURATION ) / (MAXDURATION - MINDURATION )) + (lifetime / MAXDURATION);
         // The cap comes before the game-time bonuses, so the ratio can reach 1.5 and speedStep
         // 1.175.
         if ( speedRatio > 1.0 ) speedRatio = 1.0;
         // po 120 a 240 sekundach speedup
         if ( NeonGame.state().getGameTime() > 120.0f ) {
            speedRatio += 0.2;
         }
         if ( NeonGame.state().getGameTime() > 240.0f ) {
            speedRatio += 0.3;
         }
         double speedStep = speedRatio * (0.95 - 0.5) + 0.5;
         // set Speed
         for ( ComputerPolicajt policajt : policeElements ) {
            // Only hunting policemen chasing a player are sped up; dollar chasers and escorts keep
            // their speed.
            if ( policajt.getCommand() != ComputerPolicajt.Command.TARGET ) {
               continue;
            }
            if ( policajt.targetObject instanceof Player ) {
               policajt.setSpeed( Player.getBaseSpeed() * (float)speedStep );
            }
         }
      }
   }

   /**
    * Refuses a player who already lacks control, which prevents a second arrest of the same
    * player.
    */
   private void Escort( NeonPlayer neonPlayer, ComputerPolicajt escortPolicajt, ArrayList<ComputerPolicajt> slavePolicajti )
   {
      int i = 0;
      if ( neonPlayer.hasControl == false ) {
         CoreApplication.logMsg( String.format(  "PoliceAction[%s].Escort()"
                                               + "  !player[%s].hasControl"
                                , getName()
                                , neonPlayer.getName() )
                                 , true );
         return;
      }
      this.targetPlayer = neonPlayer;
      // hrac uz nema control
      neonPlayer.hasControl = false;
      neonPlayer.targetAuto = auto;
      // static Player link
      neonPlayer.policajt = escortPolicajt;
      // vlozime hraca
      auto.arrestedPlayers.add( neonPlayer );
      // je prvym hracom?
      if ( auto.arrestedPlayers.size() == 1 ) {
         auto.targetObject = escortPolicajt;
      }
      // vysledna pozicia,
      float x = (escortPolicajt.getPosition().x < neonPlayer.getPosition().x ) ? neonPlayer.getSize().x : -neonPlayer.getSize().x;
      PointF escortMasterPos = new PointF( 0.6f * x, 0 );
      escortPolicajt.commandEscort( ComputerPolicajt.Command.ESCORT_MASTER, neonPlayer, auto, escortMasterPos );
      for ( ComputerPolicajt slave : slavePolicajti ) {
         // vysledna pozicia
         if ( i > 0 ) {
            // The first follower keeps the leader's offset; later ones spread at 0.6 cop widths
            // times (i - n/2) and are raised by one player height. For example, with n = 3, i = 1
            // gives -0.3w and i = 2 gives +0.3w.
            escortMasterPos.x = 0.6f * escortPolicajt.getSize().x * ( i - slavePolicajti.size() * 0.5f );	// LEFT and RIGHT
            escortMasterPos.y = -neonPlayer.getSize().y;
         }
         slave.commandEscort( ComputerPolicajt.Command.ESCORT_SLAVE, neonPlayer, auto, escortMasterPos );
         i++;
      }

   }

}
