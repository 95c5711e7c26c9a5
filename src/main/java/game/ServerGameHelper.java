/*
 * Loads and holds the server-side bitmaps and GL textures, and supplies a UI helper that draws
 * server-only menu entries, a polygon-editing menu and a battery indicator. loadBitmaps decodes
 * unscaled resources into the inherited icon fields and tints the battery images. The UI helper
 * indexes that battery array, so loadBitmaps must run before any layout or drawing that reads it.
 * Textures passed to addTexture wait in a pending list until initTextures adds them to the scene
 * and moves them to the active list; deinitTextures moves them back and deinitializes each. The
 * texture lists and the string-texture maps are static, so every instance shares them.
 */
package game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import app.CoreApplication;

import cz.broukpytlik.neonbase.R;

import display.gl.BitmapTexture;
import display.gl.GLTexture;

import game.geometry.PolygonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ServerGameHelper extends GameHelper {
    /**
     * Both maps use the text as key and addStringTexture writes to both, so they stay in step;
     * adding the same text again replaces its earlier entries.
     */
    private static HashMap<String, BitmapTexture> stringTextures = new HashMap<>();
    private static HashMap<String, Float> stringTextureSizes = new HashMap<>();

    /**
     * Null until loadBitmaps reaches its last step, for example when an earlier step threw.
     */
    static Bitmap getBitmapNY() { return texBackground != null ? texBackground.getBitmap(): null; }

    /**
     * Adds the texture to the scene at once, whereas addTexture only queues it until initTextures
     * runs.
     */
    public void addStringTexture(String text, BitmapTexture tex, float width) {
        stringTextures.put(text, tex);
        stringTextureSizes.put(text, width);
        BaseGame.scene().addGLElement(tex);
    }
    /**
     * Unknown text gives null.
     */
    public BitmapTexture getStringTexture(String text ) { return stringTextures.containsKey(text) ? stringTextures.get(text) : null; }
    /**
     * Unknown text gives -1, so a negative size means no cached texture.
     */
    public Float getStringTextureSize(String text ) { return stringTextureSizes.containsKey(text) ? stringTextureSizes.get(text) : -1f; }

    static BitmapTexture texBackground;
    public BitmapTexture tex_ambulance;
    protected BitmapTexture tex_arrow_white;
    BitmapTexture tex_barman;
    BitmapTexture tex_barman_br;
    BitmapTexture tex_barman_gr;
    BitmapTexture tex_dolar;
    BitmapTexture tex_fish_by;
    BitmapTexture tex_fish_y;
    BitmapTexture tex_glass;
    BitmapTexture tex_hambac;
    BitmapTexture tex_helicopter;
    public BitmapTexture tex_herz;
    BitmapTexture tex_komar_single;
    BitmapTexture tex_medikit;
    BitmapTexture tex_meduza_single;
    BitmapTexture tex_moucha_single;
    BitmapTexture tex_muf_green;
    BitmapTexture tex_pacmanka;
    BitmapTexture tex_pankac;
    BitmapTexture tex_pivo_plne;
    BitmapTexture tex_pivo_prazdne;
    BitmapTexture tex_policajt;
    public BitmapTexture tex_police;
    BitmapTexture tex_shark_b;
    BitmapTexture tex_shark_g;
    BitmapTexture tex_ship;

    /**
     * errIdx records the stage reached: 0 while getting resources, 1 for the plain icons, 2 for
     * the battery set and 3 for the background. Any exception is logged with that stage and
     * swallowed, so fields for later stages keep their old values. inScaled false keeps the stored
     * pixel size instead of scaling by screen density.
     */
    public void loadBitmaps(Context ctx) {
        int errIdx = 0;
        try {
            Resources res = ctx.getResources();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            errIdx = 1;

            icon_wifi = BitmapFactory.decodeResource(res, R.drawable.wifi_1_512, opts);
            icon_bluetooth = BitmapFactory.decodeResource(res, R.drawable.bluetooth_1_512, opts);
            icon_seattle_alien = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_green, opts);
            icon_seattle_alien_fill = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_white, opts);
            icon_seattle_alien_eyes = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_eyes, opts);
            icon_berlin_fill = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_fill, opts);
            icon_berlin_cntr = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_cntr, opts);
            icon_berlin_farb = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_farb, opts);

            errIdx = 2;
            // Layout read by ServerUIHelper: 0 to 4 are the fill levels, 5 the black frame (also
            // used for its aspect ratio), 6, 7 and 8 the frame drawn normally, while charging and
            // below 20 percent, and 9 the overlay drawn while charging.
            icon_battery_level = new Bitmap[10];
            icon_battery_level[0] = loadBitmapAndFilter(res, R.drawable.battery_status_20, 0xFFFF4040 );
            icon_battery_level[1] = loadBitmapAndFilter(res, R.drawable.battery_status_40, 0xFFFF8040 );
            icon_battery_level[2] = loadBitmapAndFilter(res, R.drawable.battery_status_60, 0xFFC0C040 );
            icon_battery_level[3] = loadBitmapAndFilter(res, R.drawable.battery_status_80, 0xFF80FF40 );
            icon_battery_level[4] = loadBitmapAndFilter(res, R.drawable.battery_status_100, 0xFF40FF40 );
            icon_battery_level[5] = loadBitmapAndFilter(res, R.drawable.battery_frame_black, 0xFF000000 );
            // One resource is loaded three times with different tints to give the three frame
            // states.
            icon_battery_level[6] = loadBitmapAndFilter(res, R.drawable.battery_frame_white, 0xFFC0C0C0 );
            icon_battery_level[7] = loadBitmapAndFilter(res, R.drawable.battery_frame_white, 0xFF40FF40 );
            icon_battery_level[8] = loadBitmapAndFilter(res, R.drawable.battery_frame_white, 0xFFFF4040 );
            icon_battery_level[9] = loadBitmapAndFilter(res, R.drawable.battery_charge, 0xFFFFFF00);

            errIdx = 3;
            // Reads whatever id setBackgroundResourceId stored, which is 0 unless it was set
            // before this call.
            texBackground = new BitmapTexture(ctx, getBackgroundResourceId(), false, true).name("bg-painting");
        } catch( Exception ex) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ServerGameHelper.loadBitmaps() erridx=%d err=%s", errIdx,
                    ex.getMessage()), true);
        }
    }

    /**
     * Returns a mutable copy in which every pixel keeps its alpha but takes the RGB of color,
     * turning the image into a single-colour silhouette; for example pixel 0x80123456 with color
     * 0xFFFF4040 becomes 0x80FF4040. Opaque white skips the tinting and returns the plain copy.
     * The copy is needed because setPixels only works on a mutable bitmap.
     */
    private Bitmap loadBitmapAndFilter(Resources res, int id, int color) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeResource(res, id, opts);
        Bitmap mutBmp = bmp.copy(bmp.getConfig(), true);
        if( color == 0xFFFFFFFF ) return mutBmp;
        int w = mutBmp.getWidth(), h = mutBmp.getHeight(), size = w*h;
        int[] pixels = new int[w*h];
        // Drops the alpha byte of color so only its RGB is ORed onto each pixel's kept alpha.
        color&= 0xFFFFFF;
        mutBmp.getPixels(pixels, 0, w, 0, 0, w, h);
        for( int q=0; q<size; q++ ) pixels[q] = (pixels[q] & 0xFF000000) | color;
        mutBmp.setPixels(pixels, 0, w, 0, 0, w, h);

        return mutBmp;
    }

    private int backgroundResourceId = 0;
    public int getBackgroundResourceId() { return backgroundResourceId; }
    public void setBackgroundResourceId( int value ) { backgroundResourceId = value; }


    /**
     * Centres the bitmap on a transparent square whose side is the longer source side, without
     * scaling it. For 400x300: sqW is 400, offX 0, offY 50, so the image lands in (0,50)-(400,350)
     * with transparent bands above and below.
     */
    public Bitmap squareBitmap(Bitmap bmp) {
        int srcW = bmp.getWidth(), srcH = bmp.getHeight();    // 4/3
        int sqW = srcW > srcH ? srcW : srcH;                  // 4
        float offX = 0.5f * (sqW - srcW), offY = 0.5f * (sqW - srcH);             // 0, (4-3)/2 = 1/2
        // Passed to drawBitmap as the destination rectangle; its size equals the source size, so
        // nothing is stretched.
        RectF srcRect = new RectF( offX, offY, sqW - offX, sqW - offY );

        Bitmap bRet = Bitmap.createBitmap(sqW, sqW, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(bRet);
        cnv.drawColor(0);
        cnv.drawBitmap(bmp, null, srcRect, null);

        return bRet;
    }

    /**
     * Only queues the texture; it reaches the scene on the next initTextures.
     */
    public synchronized void addTexture( GLTexture tex ) {
        addedTextures.add( tex );
    }

    /**
     * Clearing the pending list after moving its textures stops them from being added to the scene
     * twice.
     */
    synchronized void initTextures() {
        for( GLTexture tex : addedTextures ) {
            BaseGame.scene().addGLElement( tex );
        }
        textures.addAll( addedTextures );
        addedTextures.clear();
    }

    /**
     * Moves every active texture back into the pending list and deinitializes everything in that
     * list, including textures still pending, so a later initTextures adds the same set again.
     */
    public synchronized void deinitTextures() {
        addedTextures.addAll( textures );
        textures.clear();
        for( GLTexture tex : addedTextures ) {
            tex.deinit();
        }
    }

    /**
     * textures holds the ones already added to the scene; addedTextures holds the ones still
     * waiting.
     */
    private static List<GLTexture> textures = new ArrayList<>();
    private static List<GLTexture> addedTextures = new ArrayList<>();

    //region UIHelper

    @Override
    public UIHelper createUIHelper() { return new ServerUIHelper(); }

    /**
     * Inner class, so its instances reach the outer helper's fields.
     */
    public class ServerUIHelper extends UIHelper {
        ServerUIHelper() {
            super(true);
        }

        /**
         * Scratch objects reused while drawing to avoid per-frame allocation. scoreViewBatteryRect
         * is filled by updateScoreViewBatteryRect and gameSelectionBatteryRect by sizeChanged.
         */
        Rect textBounds = new Rect();
        RectF tmpRect = new RectF(), scoreViewBatteryRect = new RectF();
        private RectF gameSelectionBatteryRect = new RectF();

        @Override boolean isPolygonDrawModeEnabled() { return BaseGame.isPolygonDrawModeEnabled(); }
        @Override boolean isPolygonDrawModeAllowed() { return BaseGame.isPolygonDrawModeAllowed(); }

        /**
         * Blacks out the inner right bar and centres a caption for the current polygon edit mode;
         * a mode not in the switch leaves the caption empty.
         */
        @Override void polygonDrawModeTopBar(Canvas canvas) {
            drawBmpInRect( canvas, null, rRightBarIn, 0xFF000000);

            String caption = "";
            float tSize = 33.0f * densityRatio;
            switch( BaseGame.polygonHelper().polygonEditMode ) {
                case PolygonHelper.POLYGON_DRAW_EDIT_MODE: caption = "Edit Polygon"; break;
                case PolygonHelper.POLYGON_DRAW_ALL_POLYGONS: caption = "All Polygons"; break;
                case PolygonHelper.POLYGON_DRAW_ROOM_LAYOUT: caption = "Room Layout"; break;
            }

            mPaintText.setTextSize( tSize * 1 );
            mPaintText.setTextScaleX( 1 );
            mPaintText.getTextBounds( caption, 0, caption.length(), textBounds );
            // getTextBounds measures from the baseline origin, so subtracting its centre from the
            // bar centre centres the text in both directions.
            float tX = rRightBar.centerX() - textBounds.centerX(), tY = rRightBar.centerY() - textBounds.centerY();
            mPaintText.setColor( 0xFFFF00FF );
            canvas.drawText(caption, tX, tY, mPaintText);
        }

        /**
         * As in the polygon menu, the text is bright magenta when the feature is on and dim when
         * off, and the highlight turns green when this key is selectedItemKey.
         */
        @Override void drawPolygonModeEnableItem() {
            String msg = "Polygon Mode " + (BaseGame.isPolygonDrawModeEnabled() ? "Enabled" : "Disabled");
            addSelectionListItem(msg, "polygon",
                    BaseGame.isPolygonDrawModeEnabled() ? 0xFFFF00FF : 0xFF600060,
                    "polygon".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
        }

        /**
         * Rebuilds the list from scratch on each call. The first column holds the mode toggle, the
         * vertex commands, revert or cancel-move and the bottom-aligned delete-vertex item. The
         * second holds save, type and either the move arrows or previous/next polygon.
         */
        @Override void drawPolygonModeMenu() {
            clearSelectionList();

            drawPolygonModeEnableItem();
            PolygonHelper polHelp = BaseGame.polygonHelper();

            addSelectionListItem("Add Vertex", "polygon-add-vertex",
                    polHelp.addVertexEnabled() ? 0xFFFF00FF : 0xFF600060,
                    "polygon-add-vertex".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
            addSelectionListItem("Move Vertex", "polygon-move-vertex",
                    polHelp.moveVertexEnabled() ? 0xFFFF00FF : 0xFF600060,
                    "polygon-move-vertex".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
            if (polHelp.getCommand() == PolygonHelper.Command.MOVE_VERTEX
                    || polHelp.getCommand() != PolygonHelper.Command.DELETE_VERTEX
                    || polHelp.getCommand() != PolygonHelper.Command.ADD_VERTEX) {
                addSelectionListItem("<<   Select Vertex   >>", "polygon-select-vertex",
                        polHelp.moveVertexEnabled() ? 0xFFFF00FF : 0xFF600060,
                        "polygon-select-vertex".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
            }
            addSelectionSeparator();

            // Outside a vertex move a revert item appears only for a polygon that is not new;
            // during a move a cancel-move item takes its place.
            if (polHelp.getCommand() != PolygonHelper.Command.MOVE_VERTEX) {
                if (!polHelp.isNewPolygon()) {
                    addSelectionSeparator();
                    addSelectionListItem("Revert " + polHelp.getPolygonName(true), "polygon-cancel",
                            polHelp.cancelPolygonEnabled() ? 0xFFFF00FF : 0xFF600060,
                            "polygon-cancel".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
                }
            } else {
                addSelectionSeparator();
                addSelectionListItem("Cancel Move Vertex", "polygon-move-cancel", 0xFFFF00FF,
                        "polygon-move-cancel".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
            }

            addSelectionSeparator();
            addSelectionListItem(polHelp.deleteVertexMessage(), "polygon-delete-vertex",
                    polHelp.deleteVertexEnabled() ? 0xFFFF00FF : 0xFF600060,
                    "polygon-delete-vertex".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0)
                    .alignBottom = true;
            addSelectionNewColumn();


            // When a delete confirmation is pending, the delete-polygon item moves to the top of
            // the second column; the later copy is added only without a pending confirmation and
            // outside a vertex move, so at most one appears.
            if (polHelp.deletePolygonConfirm()) {
                addSelectionListItem(polHelp.deletePolygonMessage(), "polygon-delete",
                        polHelp.deletePolygonEnabled() ? 0xFFFF00FF : 0xFF600060,
                        "polygon-delete".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
                addSelectionSeparator();
            }


            addSelectionListItem("Save " + polHelp.getPolygonName(true), "polygon-save",
                    polHelp.savePolygonEnabled() ? 0xFFFF00FF : 0xFF600060,
                    "polygon-save".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);

            addSelectionListItem(polHelp.getPolygonTypeMessage(), "polygon-type", 0xFFFF00FF,
                    "polygon-type".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);

            // During a vertex move the arrow control replaces the previous/next polygon items.
            if (polHelp.getCommand() == PolygonHelper.Command.MOVE_VERTEX) {
                addSelectionSeparator();
                addSelectionArrows("polygon-move-arrows", 10.0f, polHelp.moveVertexSelected());
            } else {
                addSelectionListItem(polHelp.prevPolygonName(), "polygon-prev",
                        polHelp.prevPolygonEnabled() ? 0xFFFF00FF : 0xFF600060,
                        "polygon-prev".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);

                addSelectionListItem(polHelp.nextPolygonName(), "polygon-next",
                        polHelp.nextPolygonEnabled() ? 0xFFFF00FF : 0xFF600060,
                        "polygon-next".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
                if (!polHelp.deletePolygonConfirm()) {
                    addSelectionSeparator();
                    addSelectionListItem(polHelp.deletePolygonMessage(), "polygon-delete",
                            polHelp.deletePolygonEnabled() ? 0xFFFF00FF : 0xFF600060,
                            "polygon-delete".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0)
                            .alignBottom = true;
                }
            }
            addSelectionNewColumn();
        }

        @Override
        public void gameSpecificFunctions() {
            // The keys are compared with selectedItemKey to highlight the selected entry.
            if( serverView && CoreGame.isSeattle() ) {
                addSelectionListItem( CoreGame.getString(R.string.game_level), "game-level", 0xFF800080,
                        "game-level".equals(selectedItemKey) ? 0xFF800080 : 0, 0, 0)
                        .icon = BaseGame.helper().icon_game_level[BaseGame.GAME_LEVEL];
                addSelectionListItem( "Matrix — Alien", "matrix-alien",
                        "matrix-alien".equals(selectedItemKey) ? 0xFFFF00FF : 0xFF800080,
                        "matrix-alien".equals(selectedItemKey) ? 0xFF800080 : 0, 0, 0 );
                addSelectionListItem( "Matrix — " + CoreGame.getString(R.string.matrix_korona), "matrix-korona",
                        "matrix-korona".equals(selectedItemKey) ? 0xFFFF00FF : 0xFF800080,
                        "matrix-korona".equals(selectedItemKey) ? 0xFF800080 : 0, 0, 0 );
                addSelectionListItem( "Matrix — " + CoreGame.getString(R.string.matrix_moucha), "matrix-moucha",
                        "matrix-moucha".equals(selectedItemKey) ? 0xFFFF00FF : 0xFF800080,
                        "matrix-moucha".equals(selectedItemKey) ? 0xFF800080 : 0, 0, 0 );
                addSelectionListItem( "Matrix — " + CoreGame.getString(R.string.matrix_fish), "matrix-fish",
                        "matrix-fish".equals(selectedItemKey) ? 0xFFFF00FF : 0xFF800080,
                        "matrix-fish".equals(selectedItemKey) ? 0xFF800080 : 0, 0, 0 );
                addSelectionListItem( "Matrix — " + CoreGame.getString(R.string.matrix_meduza), "matrix-meduza",
                        "matrix-meduza".equals(selectedItemKey) ? 0xFFFF00FF : 0xFF800080,
                        "matrix-meduza".equals(selectedItemKey) ? 0xFF800080 : 0, 0, 0 );
                addSelectionSeparator();
            }

            if( serverView && CoreGame.isBerlin() ) {
                addSelectionListItem( "Test - rebuild", "test-structures-reset", 0xFF800080,
                        "test-structures-reset".equals(selectedItemKey) ? 0xFF800080 : 0, 0, 0 );
                addSelectionListItem( "Test - show all", "test-structures-all", 0xFF800080,
                        "test-structures-all".equals(selectedItemKey) ? 0xFF800080 : 0, 0, 0 );
                addSelectionSeparator();
            }
        }

        /**
         * After the base list, Seattle draws the level icon in the bottom-right corner as a square
         * whose side is 8.7 percent of the longer canvas side (about 167 px at 1920x1080), then
         * the battery is drawn in scoreViewBatteryRect.
         */
        @Override
        public void drawPlayerList(Canvas canvas, String caption, Set<PlayerInfo> playerList) {
            super.drawPlayerList(canvas, caption, playerList);
            if( BaseGame.isSeattle() ) {    // icon levelu
                float h = Math.max(canvas.getWidth(), canvas.getHeight()) * 0.087f;
                tmpRect.set(canvas.getWidth() - h, canvas.getHeight() - h, canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(BaseGame.helper().icon_game_level[BaseGame.GAME_LEVEL], null, tmpRect, paintBold);
            }
            drawBatteryStatus(canvas, scoreViewBatteryRect);
        }

        /**
         * Places the battery box at the top right, inset by 2 percent of the longer side; the
         * frame's longer side becomes 5 percent of it and the other follows the frame's aspect.
         * For 1920x1080 and a 100x200 frame: right 1881.6, top 38.4, left 1833.6, bottom 134.4.
         */
        void updateScoreViewBatteryRect(int width, int height) {
            float w= Math.max(width,height);
            scoreViewBatteryRect.right = width - 0.02f * w;
            scoreViewBatteryRect.top = 0.02f * w;
            Bitmap bmp = BaseGame.helper().icon_battery_level[5];   // frame
            float maxW = Math.max(bmp.getWidth(), bmp.getHeight());
            float skW = bmp.getWidth() / maxW, skH = bmp.getHeight() / maxW;
            scoreViewBatteryRect.left = scoreViewBatteryRect.right - skW * 0.05f * w;
            scoreViewBatteryRect.bottom = scoreViewBatteryRect.top + skH * 0.05f * w;
        }

        /**
         * Shrinks rIconDreiIn by 17 percent of its size on each side, then fits the frame's aspect
         * into it. A narrower frame keeps the height and narrows around the centre, otherwise it
         * keeps the width: a 100x100 slot becomes 66x66, and a frame with ratio 0.5 ends up 33
         * wide.
         */
        @Override
        public void sizeChanged(float w, float h) {
            super.sizeChanged(w, h);
            gameSelectionBatteryRect.set(rIconDreiIn);
            float margR = 0.17f;
            gameSelectionBatteryRect.left+= margR * rIconDreiIn.width();
            gameSelectionBatteryRect.right-= margR * rIconDreiIn.width();
            gameSelectionBatteryRect.top+= margR * rIconDreiIn.height();
            gameSelectionBatteryRect.bottom-= margR * rIconDreiIn.height();
            float r = gameSelectionBatteryRect.width() / gameSelectionBatteryRect.height();
            Bitmap bmp = BaseGame.helper().icon_battery_level[5];
            float br = (float) bmp.getWidth() / bmp.getHeight();
            if( br < r ) {
                gameSelectionBatteryRect.left = rIconDreiIn.centerX() - 0.5f * br * gameSelectionBatteryRect.height();
                gameSelectionBatteryRect.right = rIconDreiIn.centerX() + 0.5f * br * gameSelectionBatteryRect.height();
            } else {
                gameSelectionBatteryRect.top = rIconDreiIn.centerY() - 0.5f / br * gameSelectionBatteryRect.width();
                gameSelectionBatteryRect.bottom = rIconDreiIn.centerY() + 0.5f / br * gameSelectionBatteryRect.width();
            }
        }
        /**
         * Draws the frame, the state-tinted frame, the fill clipped to the charge level, then
         * either the blinking percentage or the charging overlay. The percentage is truncated and
         * divided by 20 with 100 and above fixed at 4: 57 gives index 2.
         */
        void drawBatteryStatus(Canvas canvas, RectF rLocal) {
            float battPercent = BaseGame.activity().getBatteryLevel();
            Bitmap baseFrame = BaseGame.helper().icon_battery_level[5];  // frame

            canvas.drawBitmap(baseFrame, null, rLocal, paintBold);

            int levelPercent = (int) battPercent;
            int index = levelPercent >= 100 ? 4 : levelPercent / 20;        // <0; 4>
            // A negative level gives a negative index; returning here leaves only the frame drawn.
            if (index < 0 ) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH,
                        "ServerGameHelper - strange battery status: percent=%d index=%d", levelPercent, index), true);
                return;
            }
            Bitmap bmpBat = BaseGame.helper().icon_battery_level[index];
            canvas.drawBitmap(baseFrame, null, rLocal, paintBold);

            // rámeček podle nabíjení a nízkého stavu baterie
            Bitmap bmpFr = BaseGame.activity().isBatteryCharging() ?
                    BaseGame.helper().icon_battery_level[7] :
                    (battPercent < 20 ? BaseGame.helper().icon_battery_level[8] :
                            BaseGame.helper().icon_battery_level[6]);

            // bmpFr is the charging frame while charging, otherwise the low frame below 20 percent
            // or the normal frame.
            canvas.drawBitmap(baseFrame, null, rLocal, paintBold);
            canvas.drawBitmap(bmpFr, null, rLocal, paintBold);
            canvas.save();
            tmpRect.set(rLocal);
            // Maps 0 to 100 percent onto 10 to 80 percent of the box height from the bottom; 50
            // percent gives 0.45. The clip lets only that lower part of the fill bitmap show.
            tmpRect.top = rLocal.bottom - rLocal.height() * (battPercent / 100.0f * 0.7f + 0.1f);        // 10%-80%
            canvas.clipRect(tmpRect);
            canvas.drawBitmap(bmpBat, null, rLocal, paintBold);
            canvas.restore();

            // True for two seconds of every seven, when the whole-second count modulo 7 is 0 or 1.
            boolean blink = (System.currentTimeMillis() / 1000) % 7L <= 1;
            // At 33 percent or below, during the blink window, the percentage is shown instead of
            // the charging overlay.
            if( battPercent <= 33 && blink ) {
                // procenta při nízkém stavu baterie
                canvas.save();
                // Rotating about the box centre runs the text along the box's long side; its size
                // comes from the box width.
                canvas.rotate(-90, rLocal.centerX(), rLocal.centerY());
                int color = BaseGame.activity().isBatteryCharging() ? 0xFFFFFF00 : 0xFFC0C0C0;
                paintBold.setTextScaleX(0.800f);
                paintBold.setTextSize(rLocal.width() * 0.6f);
                paintBold.setColor(color);
                String text = String.format(Locale.ENGLISH, "%d%%", levelPercent);
                paintBold.getTextBounds(text, 0, text.length(), textBounds);
                float tX = rLocal.centerX() - textBounds.centerX();
                float tY = rLocal.centerY() - textBounds.centerY();
                canvas.drawText(text, tX, tY, paintBold);

                canvas.restore();
            } else {
                // bleskovka při nabíjení
                if( BaseGame.activity().isBatteryCharging() ) {
                    canvas.drawBitmap(BaseGame.helper().icon_battery_level[9], null, rLocal, paintBold);
                }
            }

        }

        /**
         * Only at 33 percent or below does this black out the icon slot and draw the battery over
         * it, using the rectangle that sizeChanged computed.
         */
        @Override
        public void drawGameSelection(Canvas canvas) {
            super.drawGameSelection(canvas);

            if( BaseGame.activity().getBatteryLevel() <= 33.0f ) {
                drawBmpInRect(canvas, null, rIconDreiIn, 0xFF000000);
                drawBatteryStatus(canvas, gameSelectionBatteryRect);
            }
        }
    }

    //endregion
}
