/*
 * A policeman steered by its parent PoliceAction, which receives its target hits and programming
 * calls. Each game step keeps it inside the game area. As escort master it pins an uncontrolled
 * player next to itself, turns the player a little toward its own direction each step and
 * sometimes bumps the player into a wall. As escort slave it tracks a point beside the escorted
 * player. For chasing, MovingTargetMove predicts where the target is going and picks an
 * axis-aligned or direct heading, favouring headings that few nearby policemen chasing the same
 * target already use.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import game.NeonGame;
import game.elements.player.NeonPlayer;
import game.geometry.Calculate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ComputerPolicajt extends Computer {
    public enum Command {
        /**
         * toString gives back the stored name string, which matches the constant name.
         */
        NOTHING(0, "NOTHING"), // nerobi nic, ceka kym mu nejaky ciel priradi
        TARGET(1, "TARGET"), // po priradeni cieloveho objektu sa prebera ten
        ESCORT_MASTER(2, "ESCORT_MASTER"), // sprevadza cloveka
        ESCORT_SLAVE(3, "ESCORT_SLAVE"), // je sprevadzany (napr. k autu)
        GO_TO_CAR(4, "GO_TO_CAR"); // predpokladam ze auto je prave jedno (cielove)

        private int value;
        private String name;

        private Command(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A possible heading, given in degrees: distance serves as its selection weight, and
     * parallelPolicemen holds nearby policemen already moving within 5 degrees of it.
     */
    private class CandidateAngle {
        float distance = 0;
        float angle = 0;
        Set<ComputerPolicajt> parallelPolicemen = new HashSet<>();
        CandidateAngle(float distance, float angle) {
            this.distance = distance;
            this.angle = angle;
        }
    }

    private Command command = Command.NOTHING; // definuje aktualny command policajta
    boolean hasTarget = false; // policajt nema pridelene ciele
    NeonPlayer escortTarget = null;
    private PointF escortOffset = new PointF(0, 0);
    private PointF escortDestinationPos = new PointF(0, 0);
    /**
     * Scratch lists are cleared and refilled on each MovingTargetMove, so they hold no state
     * between calls.
     */
    private ArrayList<ComputerPolicajt> tmpPolicajti = new ArrayList<>();
    private ArrayList<CandidateAngle> candidateAngles = new ArrayList<>();
    private ArrayList<CandidateAngle> freeAngles = new ArrayList<>();
    private PointF futurePosition = new PointF();

    public ComputerPolicajt() {
        setzOrder(6);
    }

    Command getCommand() {
        return command;
    }

    void setCommand(Command command) {
        this.command = command;
    }

    @Override
    public void gameStepFadeIn(double elapsedTime) {
        // Fading is skipped: the policeman becomes operating at full alpha in the first step, and
        // on fade-out it is done at once.
        setElementState(Element.State.OPERATING);
        setFadeAlpha(1);
    }

    @Override
    public void gameStepFadeOut(double elapsedTime) {
        setElementState(Element.State.DONE);
    }

    @Override
    public PoliceAction getParent() {
        // The parent is always cast to PoliceAction, so a policeman placed under any other parent
        // fails here and in targetHit and program.
        return (PoliceAction) super.getParent();
    }

    @Override
    public void targetHit() {
        // reakcia policajta na cielovy objekt
        getParent().targetHit(this);
    }

    @Override
    public void program() {
        getParent().programPolicajt(this);
    }

    @Override
    public void gameStep(double elapsedTime) {
        super.gameStep(elapsedTime);
        if (NeonGame.state().isGamePaused()) {
            return;
        }

        // mode records how far the step got, so the logged err value tells which stage threw: 0 in
        // adaptToArea, 1 in the escort handling before the wall bump, 2 after it.
        int mode = 0;
        try {

            adaptToArea(getPosition(), NeonGame.game().getGameArea());
            mode = 1;

            if (getCommand() == Command.ESCORT_MASTER && escortTarget != null && !escortTarget.hasControl) {

                // nahodne narazenie eskortovaneho do steny
                boolean specialMechs = CoreApplication.rand.nextInt(5) == 0;
                if (specialMechs) {
                    escortTarget.collideWall();
                }
                mode = 2;

                // toto jednoducho spravi to, ze ked sa chlapisko obsmaha, tak sa otoci v smere policajta
                float dirFromMe = getDirection() + 180;
                float chlapiskoNastavizVSmere = escortTarget.getMoveDirection();
                float upraceneDirSmer = dirFromMe - chlapiskoNastavizVSmere;
                upraceneDirSmer = Calculate.normalizeAngle(upraceneDirSmer);
                float doTohtoSmeruSa = dirFromMe;
                if (upraceneDirSmer >= 0) {
                    upraceneDirSmer = Math.min(upraceneDirSmer, 10);
                    doTohtoSmeruSa = chlapiskoNastavizVSmere + upraceneDirSmer;
                } else if (upraceneDirSmer < 0) {
                    upraceneDirSmer = Math.max(upraceneDirSmer, -10);
                    doTohtoSmeruSa = chlapiskoNastavizVSmere + upraceneDirSmer;
                }
                escortTarget.setDirection(doTohtoSmeruSa);

                // a teraz spravime ze chlapisko sa vzdy vrati tam kde je policajt (s offsetom)...
                escortTarget.getPosition().x = getPosition().x + escortOffset.x;
                escortTarget.getPosition().y = getPosition().y + escortOffset.y;

            }

            if (getCommand() == Command.ESCORT_SLAVE) {
                calcEscortDestination();
            }

            // hasTarget is only ever switched on here, once some target object has been assigned.
            if (!hasTarget && targetObject != null) {
                hasTarget = true;
            }

        } catch (Exception e) {
            // Any exception is logged with the stage reached, so one broken policeman does not
            // break the whole game step.
            CoreApplication.logMsg(String.format(Locale.ENGLISH,"ComputerPolicajt.gameStep() name=%s err=%d, %s", getName(), mode, e.getMessage()),true);
        }
    }

    /**
     * x is this policeman's coordinate minus the target's on one axis. A negative x means the
     * target lies toward the positive direction, giving angleAdd; a positive x gives angleSub;
     * zero adds nothing. For example, from.x 100 and target x 160 give x = -60, so the candidate
     * is 60 at 0 degrees.
     */
    private void addCandidateAngle(float x, float angleAdd, float angleSub) {
        if(x < 0) {
            candidateAngles.add(new CandidateAngle(-x, angleAdd));
        }
        if(x > 0) {
            candidateAngles.add(new CandidateAngle(x, angleSub));
        }
    }

    /**
     * Roulette-wheel choice: each weight is distance / (3 * parallel count + 1), so one parallel
     * policeman cuts the chance to a quarter. With weights 60 and 20 the draw falls in [0, 80),
     * and values up to 60 pick the first candidate. Both sums add the same values in the same
     * order, so a non-empty list always returns a candidate.
     */
    private CandidateAngle chooseCandidateAngle(ArrayList<CandidateAngle> candidates){

        // freeMoveWeightedRandom
        float combinedSum = 0;
        for(CandidateAngle c : candidates){
            float chanceCoefficient = 1.f/(c.parallelPolicemen.size() * 3.f + 1.f);
            combinedSum += c.distance * chanceCoefficient;
        }
        float rand = CoreApplication.rand.nextFloat() * combinedSum;
        float coefficient = 0;
        for(CandidateAngle c : candidates){
            float chanceCoefficient = 1.f / (c.parallelPolicemen.size() * 3.f + 1.f);

            coefficient += c.distance * chanceCoefficient;
            if(rand <= coefficient){
                return c;
            }
        }
        return null;
    }

    private void checkParallelMovement(CandidateAngle candidate) {
        candidate.parallelPolicemen.clear();

        // This relies on tmpPolicajti having just been filled by MovingTargetMove.
        for (ComputerPolicajt p : this.tmpPolicajti) {
            float thisDiff = Calculate.normalizeAngle(candidate.angle - p.getDirection());
            if (-5.0f < thisDiff && thisDiff < 5.0f) {
                candidate.parallelPolicemen.add(p);
            }
        }
    }

    void MovingTargetMove() {
        if (targetObject == null) {
            return;
        }
        // The target's position is predicted forward by an estimated catch time. That time is
        // distance / own speed minus 0.3, clamped to 0..1, with 100 used as the speed when own
        // speed is 1 or less. For example, a distance of 200 at speed 100 gives 1.7, clamped to 1,
        // so a target moving at 50 is led by 50 units along its direction.
        PointF from = getPosition();

        if (targetObject instanceof Sprite) {
            Sprite targetObj = (Sprite) this.targetObject;

            // Moving targets future position

            float difX = Math.abs(from.x - targetObj.getPosition().x);
            float difY = Math.abs(from.y - targetObj.getPosition().y);
            double distanceNonPrecise = Math.sqrt(difX * difX + difY * difY);

            float bulkActing = 0.3f;
            float timeTillCatchedN = ((float) distanceNonPrecise) / (this.getSpeed() > 1.f ? this.getSpeed() : 100.f) - bulkActing;
            timeTillCatchedN = timeTillCatchedN < 0.0f ? 0.0f : timeTillCatchedN;
            if(timeTillCatchedN > 1.0f) timeTillCatchedN = 1.0f;

            double nearFuture = targetObj.isMoving() ? (targetObj.getSpeed() * timeTillCatchedN) : 0;
            // Half of the time the lead is dropped and the current position is aimed at.
            nearFuture = (CoreApplication.rand.nextBoolean() ? 0 : nearFuture);

            Sprite.calculateFuturePosition(futurePosition, targetObj.getPosition(), nearFuture, targetObj.getDirection());
            // The predicted point is kept inside the game area, the same way the policeman's own
            // position is.
            targetObj.adaptToArea(futurePosition, NeonGame.game().getGameArea());

        } else {
            futurePosition.x = targetObject.getPosition().x;
            futurePosition.y = targetObject.getPosition().y;
        }

        // FindFreePos

        float difX = Math.abs(from.x - futurePosition.x);
        float difY = Math.abs(from.y - futurePosition.y);
        double distanceNonPrecise = Math.sqrt(difX * difX + difY * difY);


        tmpPolicajti.clear();
        // These are the policemen that count for crowding: any other moving policeman, in any
        // police action, that chases the same target object and stands closer than this
        // policeman's width plus height.
        for (PoliceAction actionGame : NeonGame.game().policeActions) {
            for (ComputerPolicajt p : actionGame.policeElements) {

                if (this == p) continue;
                if (!p.isMoving()) continue;
                if (this.targetObject != p.targetObject) continue;

                float danger = 1;

                float difX2 = Math.abs(from.x - p.getPosition().x);
                float difY2 = Math.abs(from.y - p.getPosition().y);
                if (Math.sqrt(difX2 * difX2 + difY2 * difY2) < (this.getSize().x + this.getSize().y) * danger) {
                    tmpPolicajti.add(p);
                }
            }
        }

        candidateAngles.clear();
        // Up to two axis-aligned candidates are built, one per axis, each weighted by the distance
        // along that axis.
        addCandidateAngle(from.x - futurePosition.x, 0.0f, 180.0f);
        addCandidateAngle(from.y - futurePosition.y, 90.0f, 270.0f);

        if (candidateAngles.isEmpty()) {
            return;
        }

        CandidateAngle candidate = chooseCandidateAngle(candidateAngles);
        checkParallelMovement(candidate);
        // If the chosen axis is crowded, the direct heading to the predicted point is tried,
        // converted from atan2 radians to degrees. It is used outright when no policeman runs
        // parallel to it. Otherwise it joins the list and the choice is drawn again, now with the
        // crowded candidates down-weighted.
        if (candidate.parallelPolicemen.size() > 0) {


            // Dynamic set any angle :)
            if(Math.abs(difX) > 0 || Math.abs(difY) > 0) {
                float dynamicAngle = (float) ((Math.atan2(futurePosition.y - from.y, futurePosition.x - from.x) * 180.0f) / Math.PI);
                candidate = new CandidateAngle((float) distanceNonPrecise, dynamicAngle);
                checkParallelMovement(candidate);
            } else {
                candidate = null;
            }

            if(candidate == null || candidate.parallelPolicemen.size() != 0) {
                candidateAngles.add(candidate);
                candidate = chooseCandidateAngle(candidateAngles);
            }

        }

        float angle = candidate.angle;

        if(angle == 90.0f) {
            CoreApplication.logMsg("velmi podivné...");
        }

        setDirection(angle);

        // The move interval is drawn from a band chosen by Manhattan distance: under 80 gives 0.22
        // to 0.44, under 150 gives 0.66 to 0.99, and beyond that 1.33 to 2.10.
        float dis = Math.abs(difX) + Math.abs(difY);
        if (dis < 80.0f) {
            moveInterval = CoreApplication.rand.nextDouble() * 0.22 + 0.22;
        } else if (dis < 150.0f) {
            moveInterval = CoreApplication.rand.nextDouble() * 0.33 + 0.66;
        } else {
            moveInterval = CoreApplication.rand.nextDouble() * 0.77 + 1.33;
        }

        // chceme pohnut objektom na stred ciela
        setStopAxes(targetObject.getPosition());
        setMoving(true);
    }

    void EscortMove() {
        // ak uz je na cielovej pozicii, netreba sa hybat
        if (getPosition().x == escortDestinationPos.x
         && getPosition().y == escortDestinationPos.y) {
            return;
        }

        // The mover computes both the heading and, below, the final move interval toward the
        // escort point.
        getMover().callDestinationMove(getPosition(), escortDestinationPos);
        setDirection(getMover().getDirection());

        float dis = Math.abs(getPosition().x - escortDestinationPos.x) + Math.abs(getPosition().y - escortDestinationPos.y);
        if (dis < 80.0f) {
            moveInterval = CoreApplication.rand.nextDouble() * 0.22 + 0.22;
        } else if (dis < 150.0f) {
            moveInterval = CoreApplication.rand.nextDouble() * 0.33 + 0.66;
        } else {
            moveInterval = CoreApplication.rand.nextDouble() * 0.77 + 1.33;
        }
        moveInterval = getMover().getInterval();
        setMoving(true);

        // teraz pohybujem sprajtom na podklad stredu ciela...
        setStopAxes(escortDestinationPos);
    }

    void GoToCar() {
        setCommand(Command.GO_TO_CAR);

        escortTarget = null;
        // The parent action's car becomes the target, and the escorted player is released.
        targetObject = this.getParent().getAuto();

        hasTarget = true;
    }

    private void calcEscortDestination() {

        // This needs escortTarget to be set; it is called on every ESCORT_SLAVE step and when the
        // escort is assigned.
        escortDestinationPos.x = escortTarget.getPosition().x + escortOffset.x;
        escortDestinationPos.y = escortTarget.getPosition().y + escortOffset.y;
    }

    /**
     * The offset values are copied into this policeman's own point, so the caller may reuse its
     * PointF. The master heads for the car at speed 88 while the player stays pinned at the offset
     * from him. The slave moves at speed 144 toward the player's position plus its offset.
     */
    void commandEscort(Command command, NeonPlayer toEscort, ComputerAuto car, PointF offset){
        setCommand(command);

        escortTarget = toEscort;
        escortOffset.x = offset.x;
        escortOffset.y = offset.y;

        hasTarget = true;

        if(command ==  Command.ESCORT_MASTER) {
            targetObject = car;
            setSpeed(88);
        }

        if(command ==  Command.ESCORT_SLAVE) {
            calcEscortDestination();
            setSpeed(144);
        }
    }



}
