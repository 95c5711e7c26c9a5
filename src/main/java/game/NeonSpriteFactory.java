/*
 * Static builders for each kind of neon sprite. Each one takes a texture from the helper's tex_
 * fields and sets a name, a size in game units, a speed for movers and a randomized flutter
 * effect. The shared CoreApplication.rand draws the flutter values, so no two sprites wobble
 * alike.
 */
package game;

import android.graphics.PointF;

import static app.CoreApplication.rand;

import display.gl.BitmapTexture;

import game.elements.Computer;
import game.elements.ComputerAuto;
import game.elements.ComputerBarman;
import game.elements.ComputerDrinker;
import game.elements.ComputerPolicajt;
import game.elements.Food;
import game.elements.PacFood;
import game.elements.Room;
import game.elements.SpecFood;

public class NeonSpriteFactory extends SpriteFactory {

    public static PacFood CreateFood(Food.Type type)
    {
        PacFood food = new PacFood();
        food.setType(type);

        // Only BEER, BEER_EMPTY and BURGER get a texture and a name. Any other type keeps
        // PacFood's defaults for both.
        switch(type) {
            case BEER :   food.setGlElement(BaseGame.helper().tex_pivo_plne); break;
            case BEER_EMPTY:   food.setGlElement(BaseGame.helper().tex_pivo_prazdne); break;
            case BURGER:    food.setGlElement(BaseGame.helper().tex_hambac); break;
        }
        switch(type) {
            case BEER : food.setName("pivo_plne") ; break;
            case BEER_EMPTY: food.setName("pivo_prazdne"); break;
            case BURGER: food.setName("burger"); break;
        }
        PointF size = food.getSize();
        // Every food is 40 by 40. sizeMax falls between 2 and 3, both angles lie between 0 and 2π,
        // and the speeds span 0.5 to 0.7 and 1.7 to 2.4.
        size.x=40; size.y=40;

        // sizeMin, sizeMax, angleMin, angleMax, speedMin, speedMax
        food.initFlutterEffect(2, rand.nextFloat()+2, rand.nextFloat()*2*(float)Math.PI, rand.nextFloat()*2*(float)Math.PI,
                rand.nextFloat()*0.2f+0.5f, rand.nextFloat()*0.7f+1.7f);

        return food;
    }

    public static SpecFood CreateSpecFood(Food.Type type)
    {
        SpecFood food = new SpecFood();
        food.setType(type);

        switch(type) {
            case DOLAR :
                food.setGlElement(BaseGame.helper().tex_dolar);
                // Dollars are tinted an opaque green.
                food.setColor(0xff60FF60);
                break;
            case MEDIKIT :   food.setGlElement(BaseGame.helper().tex_medikit); break;
            case GLASS:      food.setGlElement(BaseGame.helper().tex_glass); break;
        }
        switch(type) {
            case DOLAR: food.setName("dolar") ; break;
            case MEDIKIT: food.setName("medikit"); break;
            case GLASS: food.setName("glass"); break;
        }
        PointF size = food.getSize();
        size.x=60; size.y=60;
        // Special foods are 60 by 60, dollars 66. Their flutter speeds, 2.3 to 2.5 and 2.3 to 4.0,
        // are higher than those of plain food.
        if (type == Food.Type.DOLAR) {
            size.x=66; size.y=66;
        }

        // sizeMin, sizeMax, angleMin, angleMax, speedMin, speedMax
        food.initFlutterEffect(3, rand.nextFloat()+3, rand.nextFloat()*2*(float)Math.PI, rand.nextFloat()*2*(float)Math.PI,
                rand.nextFloat()*0.2f+2.3f, rand.nextFloat()*1.7f+2.3f);

        return food;
    }

    public static ComputerDrinker CreateDrinker(Room room)
    {
        ComputerDrinker computer = new ComputerDrinker();
        // nextInt(2) gives 0 or 1, an even choice between the two drinker looks.
        switch (rand.nextInt(2)) {
            case 0:
                computer.setGlElement(BaseGame.helper().tex_pacmanka);
                computer.setName("pacmanka");
                break;
             case 1:
                computer.setGlElement(BaseGame.helper().tex_pankac);
                computer.setName("pankac");
                break;
        }
        PointF size = computer.getSize();
        size.x=44; size.y=44;
        // Drinkers move at 66, slower than barmen at 120 and policajti and cars at 158.
        computer.setSpeed(66);
        // sizeMin, sizeMax, angleMin, angleMax, speedMin, speedMax
        computer.initFlutterEffect(3, rand.nextFloat()+2, rand.nextFloat()*2*(float)Math.PI, rand.nextFloat()*2*(float)Math.PI,
                rand.nextFloat()*0.13f+0.07f, rand.nextFloat()*0.13f+0.23f);
        computer.setFadeInterval(2.3);
        return computer;
    }

    public static Computer CreateBarman(Room room)
    {
        Computer computer = new ComputerBarman();
        computer.setName("barman");
        switch (rand.nextInt(2)+1) {
            case 0:
                computer.setGlElement(BaseGame.helper().tex_barman);
                break;
            case 1:
                computer.setGlElement(BaseGame.helper().tex_barman_gr);
                break;
            case 2:
                computer.setGlElement(BaseGame.helper().tex_barman_br);
                break;
        }
        PointF size = computer.getSize();
        size.x=51; size.y=51;
        computer.setSpeed(120);
        // sizeMin, sizeMax, angleMin, angleMax, speedMin, speedMax
        computer.initFlutterEffect(3, rand.nextFloat()+2, rand.nextFloat()*2*(float)Math.PI, rand.nextFloat()*2*(float)Math.PI,
                rand.nextFloat()*0.13f+0.07f, rand.nextFloat()*0.13f+0.23f);
        computer.setFadeAlpha(0.00f);
        computer.setFadeInterval(2.7);
        return computer;
    }

    public static ComputerPolicajt CreatePolicajt() {
        ComputerPolicajt policajt = new ComputerPolicajt();

        policajt.setGlElement(BaseGame.helper().tex_policajt);
        policajt.setName("policajt");
        PointF size = policajt.getSize();
        size.x = 66;
        size.y = 57;
        policajt.setSpeed(158);
        policajt.initFlutterEffect(3, rand.nextFloat()+2, rand.nextFloat()*2*(float)Math.PI, rand.nextFloat()*2*(float)Math.PI,
                rand.nextFloat()*0.13f+0.07f, rand.nextFloat()*0.13f+0.23f);
        return policajt;
    }

    public static ComputerAuto CreateAuto(BitmapTexture texture) {
        ComputerAuto auto = new ComputerAuto();
        auto.setName("auto");
        auto.setGlElement(texture);
        // Textures are matched by reference against the helper's fields, so only those exact
        // objects get a specific name and size. Any other texture keeps the name auto and the
        // default size.
        if (texture == BaseGame.helper().tex_ambulance)
            auto.setName("ambulance");
        if (texture == BaseGame.helper().tex_police)
            auto.setName("police-car");
        PointF size = auto.getSize();
        if (texture == BaseGame.helper().tex_ambulance) {
            size.x = 144;
            size.y = 144;
        }
        if (texture == BaseGame.helper().tex_police) {
            size.x = 120;
            size.y = 120;
        }
        auto.setSpeed( 158);
        // Cars pass 0 for sizeMin, angleMin and speedMin, unlike the other sprites, which start
        // from a fixed or random minimum.
        auto.initFlutterEffect(0, 2 + rand.nextFloat() * 2f, 0, rand.nextFloat() * 2 * (float) Math.PI,
                0, rand.nextFloat() * 0.13f + 0.33f);
        return auto;
    }
}
