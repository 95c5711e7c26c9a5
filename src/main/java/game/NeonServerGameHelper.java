/*
 * Loads the neon game's images and wraps each one in a named BitmapTexture. This fills the tex_
 * fields that NeonSpriteFactory reads through BaseGame.helper() when it builds foods, characters
 * and cars. The base class loads its own bitmaps first, then each drawable here is decoded and
 * assigned to one texture field.
 */
package game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.broukpytlik.neonbase.R;

import display.gl.BitmapTexture;

public class NeonServerGameHelper extends ServerGameHelper {

    @Override
    public void loadBitmaps(Context context)
    {
        // Runs first, so any field set both by the base and here ends up with the value assigned
        // below.
        super.loadBitmaps(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps each decoded bitmap at its stored pixel size instead of scaling it
        // to the screen density, so texture sizes do not vary between devices.
        options.inScaled = false;

        // load bitmaps
        final Resources resources = context.getResources();
        Bitmap pivo_plne = BitmapFactory.decodeResource(resources, R.drawable.pivo_plne, options);
        Bitmap pivo_prazdne = BitmapFactory.decodeResource(resources, R.drawable.pivo_prazdne, options);
        Bitmap hamburger = BitmapFactory.decodeResource(resources, R.drawable.burger, options);
        Bitmap dolar = BitmapFactory.decodeResource(resources, R.drawable.dolar, options);
        Bitmap glass = BitmapFactory.decodeResource(resources, R.drawable.cocktail_white, options);
         Bitmap medikit = BitmapFactory.decodeResource(resources, R.drawable.medikit_1, options);
         Bitmap barman = BitmapFactory.decodeResource(resources, R.drawable.barman, options);
         Bitmap barman_zeleny = BitmapFactory.decodeResource(resources, R.drawable.barman_zelenej, options);
         Bitmap barman_hnedy = BitmapFactory.decodeResource(resources, R.drawable.barman_hnedej, options);
         Bitmap pacmanka = BitmapFactory.decodeResource(resources, R.drawable.pacmanka, options);
         Bitmap pacman_punk = BitmapFactory.decodeResource(resources, R.drawable.pacman_punk, options);
         Bitmap policajt = BitmapFactory.decodeResource(resources, R.drawable.policajt, options);
         Bitmap ambulance = BitmapFactory.decodeResource(resources, R.drawable.car_ambulance, options);
         Bitmap police = BitmapFactory.decodeResource(resources, R.drawable.car_police, options);
         Bitmap arrow = BitmapFactory.decodeResource(resources, R.drawable.arrow_white, options);
         Bitmap herz = BitmapFactory.decodeResource(resources, R.drawable.herz, options);

        tex_pivo_plne = new BitmapTexture(pivo_plne).name("pivo_plne");
        tex_pivo_prazdne = new BitmapTexture(pivo_prazdne).name("pivo_prazdne");
        tex_hambac = new BitmapTexture(hamburger).name("hambac");
        // The dollar, glass and medikit bitmaps pass through squareBitmap before wrapping. All
        // other images are wrapped exactly as decoded.
        tex_dolar = new BitmapTexture(squareBitmap(dolar)).name("dolar");
        tex_glass = new BitmapTexture(squareBitmap(glass)).name("glass");
        tex_medikit = new BitmapTexture(squareBitmap(medikit)).name("medikit");
         tex_barman = new BitmapTexture(barman).name("barman");
         tex_barman_gr = new BitmapTexture(barman_zeleny).name("barman_gr");
         tex_barman_br = new BitmapTexture(barman_hnedy).name("barman_br");
         tex_pacmanka = new BitmapTexture(pacmanka).name("pacmanka");
         tex_pankac = new BitmapTexture(pacman_punk).name("pankac");
         tex_policajt = new BitmapTexture(policajt).name("policajt");
         tex_ambulance = new BitmapTexture(ambulance).name("ambulance");
         tex_police = new BitmapTexture(police).name("police");
         tex_arrow_white = new BitmapTexture(arrow).name("arrow_white");
         tex_herz = new BitmapTexture(herz).name("herz");
    }

}
