package game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import cz.broukpytlik.neonbase.R;

import app.CoreApplication;

import network.BluetoothConnector;
import network.RemoteWifiDevice;
import network.bluetooth.RemoteBluetoothDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Icons and canvas drawing shared by the views. The bitmaps are loaded by ServerGameHelper; a
 * plain GameHelper (the loader's) has none. Each view gets its own UIHelper for its layout.
 */
public class GameHelper {

    /**
     * Height of the game in game units; the width is always 1000. The projection is 16:9, so the
     * height is 1000 * 9 / 16 = 562.5, kept whole: ProjectionControlLayout gives the game area
     * width * GAME_HEIGHT / 1000 pixels, and sprites, rooms and polygons are placed within
     * 0..1000 x 0..GAME_HEIGHT.
     */
    public static final int GAME_HEIGHT = 562;

    /**
     * The system bars are hidden while the game's activities are shown.
     */
    public boolean enableFullscreen = true;

    Bitmap icon_wifi, icon_bluetooth;
    Bitmap icon_seattle_alien, icon_seattle_alien_fill, icon_seattle_alien_eyes;
    Bitmap icon_berlin_fill, icon_berlin_cntr, icon_berlin_farb;
    Bitmap[] icon_battery_level;
    Bitmap[] icon_game_level;

    private final Paint paintPacman = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pacRect = new RectF();

    public PointF getGameSize() {
        return new PointF(1000, GAME_HEIGHT);
    }

    public UIHelper createUIHelper() {
        return new UIHelper(false);
    }

    /**
     * Draws the player's pac-man in its colours, e.g. as a remote player's icon.
     */
    void drawPlayer(Canvas canvas, RectF r, PlayerInfo info) {
        for (int layer = 1; layer <= 3; layer++) {
            drawPacman(canvas, r, layer, 0, 0, 0.5f, getPacmanColor(info.getPlayerColor(), layer, info.getWobbly()));
        }
    }

    /**
     * Draws one layer of the pac-man in white; the player's colour (getPacmanColor) tints it when
     * the texture is rendered, so colorIndex does not change the drawing.
     *
     * @param layer 1 body, 2 eye, 3 outline
     * @param rotation in degrees
     * @param look eye shift, -1..1 of the eye's room
     * @param mouth 0 shut .. 1 wide open
     */
    public void drawPacmanLayer(Canvas canvas, RectF r, int colorIndex, int layer, int rotation, float look, float mouth) {
        drawPacman(canvas, r, layer, rotation, look, mouth, 0xFFFFFFFF);
    }

    private synchronized void drawPacman(Canvas canvas, RectF r, int layer, float rotation, float look, float mouth, int color) {
        float mouthAngle = 5 + 85 * mouth;     // half-opening of the mouth in degrees
        paintPacman.setColor(color);
        canvas.save();
        canvas.rotate(rotation, r.centerX(), r.centerY());
        if (layer == 2) {
            float e = r.width() * 0.09f;
            paintPacman.setStyle(Paint.Style.FILL);
            canvas.drawCircle(r.centerX() + r.width() * (0.05f + 0.05f * look), r.top + r.height() * 0.27f, e, paintPacman);
        } else {
            float stroke = r.width() * 0.06f;
            pacRect.set(r);
            if (layer == 3) pacRect.inset(stroke / 2, stroke / 2);
            paintPacman.setStyle(layer == 3 ? Paint.Style.STROKE : Paint.Style.FILL);
            paintPacman.setStrokeWidth(stroke);
            canvas.drawArc(pacRect, mouthAngle, 360 - 2 * mouthAngle, true, paintPacman);
        }
        canvas.restore();
    }

    /**
     * Colours of the pac-man's layers: the body in the player's colour, pulsing towards white the
     * more the player wobbles; a black eye; a darker outline.
     */
    public int getPacmanColor(int colorIndex, int layer, float wobbly) {
        int c = PlayerInfo.COLOR_VALUES[colorIndex < 0 || colorIndex >= PlayerInfo.COLOR_VALUES.length ? 0 : colorIndex];
        switch (layer) {
            case 1:
                double pulse = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 1000.0 * 2 * Math.PI);
                return blend(c, 0xFFFFFFFF, (float) (Math.min(1f, Math.max(0f, wobbly)) * 0.6 * pulse));
            case 2:
                return 0xFF000000;
            default:
                return blend(c, 0xFF000000, 0.4f);
        }
    }

    private static int blend(int c1, int c2, float f) {
        int r = (int) (((c1 >> 16) & 0xFF) * (1 - f) + ((c2 >> 16) & 0xFF) * f);
        int g = (int) (((c1 >> 8) & 0xFF) * (1 - f) + ((c2 >> 8) & 0xFF) * f);
        int b = (int) ((c1 & 0xFF) * (1 - f) + (c2 & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Layout and drawing of one view: the selection screen with its list, the game controller,
     * the player list, and the loader's texts. sizeChanged lays the rectangles out for the view's
     * size; the list's item rectangles are placed while the list is drawn.
     */
    public class UIHelper {
        final boolean serverView;

        public final Paint paintBold = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

        /** view size relative to 1920 x 1080 */
        float densityRatio = 1.0f;
        float layoutMarginX = 0.0f;

        final RectF rBar = new RectF();
        final RectF rRightBar = new RectF(), rRightBarIn = new RectF();
        final RectF rControl = new RectF(), rControlIn = new RectF();
        final RectF rArrowsIn = new RectF(), rControlPadIn = new RectF();
        final RectF rIconWifi = new RectF(), rIconBlue = new RectF(), rIconDreiIn = new RectF();

        /** key of the selected list item */
        String selectedItemKey = "";
        /** list item key to its place on the view, filled while the list is drawn */
        final Map<String, Rect> listRectMap = new LinkedHashMap<>();
        /** the arrows of the polygon menu, pressed by ControlView */
        final Controller polygonModeArrows = new Controller();

        boolean serverLocalPlayer = false;
        int serverGamePlayers = 0;
        private PlayerInfo playerInfo = null;

        private final List<ListItem> selectionList = new ArrayList<>();
        private int listFirstColumn = 0, listColumns = 0;
        private float listItemHeight, listColumnWidth;
        private int listRows = 1, listVisibleColumns = 1;

        private final Rect textBounds = new Rect();
        private final RectF tmp = new RectF();
        private final Path path = new Path();

        UIHelper(boolean serverView) {
            this.serverView = serverView;
            paintBold.setTypeface(Typeface.DEFAULT_BOLD);
            paintBold.setColor(0xFFFFFFFF);
            mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
            paintFill.setStyle(Paint.Style.FILL);
        }

        void setPlayerInfo(PlayerInfo info) {
            playerInfo = info;
        }

        /**
         * A top bar (17% of the height) holds the Wi-Fi, Bluetooth and third icon, then the right
         * bar (start, restart, polygon mode); the control area below holds the list or the pad.
         */
        public void sizeChanged(float w, float h) {
            densityRatio = Math.max(w, h) / 1920.0f;
            float m = layoutMarginX = w * 0.01f;
            float barH = h * 0.17f;
            rBar.set(0, 0, w, barH);
            rIconWifi.set(m, m, barH - m, barH - m);
            rIconBlue.set(rIconWifi);
            rIconBlue.offset(barH, 0);
            rIconDreiIn.set(rIconBlue);
            rIconDreiIn.offset(barH, 0);
            rRightBar.set(Math.max(3 * barH, w * 0.4f), 0, w, barH);
            rRightBarIn.set(rRightBar.left + m, m, w - m, barH - m);
            rControl.set(0, barH, w, h);
            rControlIn.set(m, barH + m, w - m, h - m);
            rControlPadIn.set(rControlIn);
            float side = Math.min(rControlIn.width(), rControlIn.height());
            rArrowsIn.set(rControlIn.centerX() - side / 2, rControlIn.centerY() - side / 2,
                    rControlIn.centerX() + side / 2, rControlIn.centerY() + side / 2);

            // At least 9 rows fit a column, more when the area is wide, and as many columns as
            // leave each about five item heights wide.
            listItemHeight = Math.max(rControlIn.height() / 9, Math.min(rControlIn.height() / 4, rControlIn.width() / 14));
            listRows = Math.max(1, (int) (rControlIn.height() / Math.max(1, listItemHeight)));
            listVisibleColumns = Math.max(1, Math.min(3, Math.round(rControlIn.width() / Math.max(1, listItemHeight * 4.5f))));
            listColumnWidth = rControlIn.width() / listVisibleColumns;
        }

        //region texts

        /**
         * Draws the game's title centred on (x, y), shrunk to fit the canvas width.
         */
        public void drawGameTitle(Canvas canvas, float x, float y, Paint paint, float size) {
            String title = CoreGame.getString(R.string.game_title_neon);
            paint.setTextScaleX(1);
            paint.setTextSize(fitTextSize(paint, title, size, canvas.getWidth() * 0.9f));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(paint.getTextSize() * 0.06f);
            paint.setColor(0xFFFF00FF);
            canvas.drawText(title, x, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF40FFFF);
            canvas.drawText(title, x, y, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Draws text with paintBold's size (shrunk to fit the canvas width) and an outline.
         *
         * @param outline outline width in pixels
         * @param align 0 centred on x, 1 starting at x, 2 ending at x
         * @param rotation in degrees around (x, y)
         */
        public void drawBigText(Canvas canvas, String text, float x, float y, float outline, int align, int color, int outlineColor, int rotation) {
            if (text == null) return;
            paintBold.setTextScaleX(1);
            paintBold.setTextSize(fitTextSize(paintBold, text, paintBold.getTextSize(), canvas.getWidth() * 0.95f));
            paintBold.setTextAlign(align == 1 ? Paint.Align.LEFT : align == 2 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            canvas.save();
            canvas.rotate(rotation, x, y);
            paintBold.setStyle(Paint.Style.STROKE);
            paintBold.setStrokeWidth(outline * 2);
            paintBold.setColor(outlineColor);
            canvas.drawText(text, x, y, paintBold);
            paintBold.setStyle(Paint.Style.FILL);
            paintBold.setColor(color);
            canvas.drawText(text, x, y, paintBold);
            canvas.restore();
            paintBold.setTextAlign(Paint.Align.LEFT);
        }

        private float fitTextSize(Paint paint, String text, float size, float maxWidth) {
            paint.setTextSize(size);
            float w = paint.measureText(text);
            return w > maxWidth && maxWidth > 0 ? size * maxWidth / w : size;
        }

        /**
         * Draws text centred in r, at most hFactor of its height and no wider than it.
         */
        private void drawTextInRect(Canvas canvas, String text, RectF r, float hFactor, int color) {
            mPaintText.setTextScaleX(1);
            mPaintText.setTextSize(fitTextSize(mPaintText, text, r.height() * hFactor, r.width() * 0.92f));
            mPaintText.getTextBounds(text, 0, text.length(), textBounds);
            mPaintText.setColor(color);
            canvas.drawText(text, r.centerX() - textBounds.exactCenterX(), r.centerY() - textBounds.exactCenterY(), mPaintText);
        }

        //endregion

        //region selection screen

        boolean isPolygonDrawModeEnabled() { return false; }
        boolean isPolygonDrawModeAllowed() { return false; }
        void polygonDrawModeTopBar(Canvas canvas) {}
        void drawPolygonModeEnableItem() {}
        void drawPolygonModeMenu() {}
        public void gameSpecificFunctions() {}

        /**
         * Fills r with color (0 leaves it) and fits the bitmap, if any, centred inside.
         */
        void drawBmpInRect(Canvas canvas, Bitmap bmp, RectF r, int color) {
            if (color != 0) {
                paintFill.setColor(color);
                canvas.drawRect(r, paintFill);
            }
            if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0) return;
            float s = Math.min(r.width() / bmp.getWidth(), r.height() / bmp.getHeight());
            float bw = bmp.getWidth() * s, bh = bmp.getHeight() * s;
            tmp.set(r.centerX() - bw / 2, r.centerY() - bh / 2, r.centerX() + bw / 2, r.centerY() + bh / 2);
            canvas.drawBitmap(bmp, null, tmp, paintBold);
        }

        /**
         * The top bar, the start button (or the polygon mode caption) and the menu list.
         */
        public void drawGameSelection(Canvas canvas) {
            canvas.drawColor(0xFF000000);
            drawBmpInRect(canvas, icon_wifi, rIconWifi, 0xFF202020);
            drawBmpInRect(canvas, icon_bluetooth, rIconBlue, 0xFF202020);
            if (BluetoothConnector.bluetoothDiscoveringLEDState) {
                paintFill.setColor(0xFF4080FF);
                canvas.drawCircle(rIconBlue.right - rIconBlue.width() * 0.12f, rIconBlue.top + rIconBlue.height() * 0.12f,
                        rIconBlue.width() * 0.1f, paintFill);
            }
            if (CoreGame.isSeattle()) drawBmpInRect(canvas, icon_seattle_alien, rIconDreiIn, 0);
            if (CoreGame.isBerlin()) drawBmpInRect(canvas, icon_berlin_fill, rIconDreiIn, 0);

            if (isPolygonDrawModeEnabled()) {
                polygonDrawModeTopBar(canvas);
                drawPolygonModeMenu();
            } else {
                // The start button is lit once there is a player to start with.
                drawBmpInRect(canvas, null, rRightBarIn, serverGamePlayers > 0 ? 0xFF008000 : 0xFF303030);
                drawTextInRect(canvas, "Start Game", rRightBarIn, 0.45f, serverGamePlayers > 0 ? 0xFFFFFFFF : 0xFF909090);
                buildMainMenu();
            }
            drawSelectionList(canvas);
        }

        private void buildMainMenu() {
            clearSelectionList();
            addSelectionListItem(serverLocalPlayer ? "Local Player" : "Local Player: Off", "local",
                    serverLocalPlayer ? 0xFFFF00FF : 0xFF600060,
                    "local".equals(selectedItemKey) ? 0xFF00FF00 : 0,
                    serverLocalPlayer && playerInfo != null ? playerInfo.getPlayerColorValue() : 0, 0);
            if (isPolygonDrawModeAllowed()) drawPolygonModeEnableItem();
            for (RemoteWifiDevice device : CoreApplication.getWifiDevices().values())
                addDeviceItem(device, device.getAddress(), device.getAddress(), 0xFF008080);
            for (RemoteBluetoothDevice device : CoreApplication.getBluetoothDevices()) {
                String address = device.getDevice().getAddress(), name = device.getDevice().getName();
                addDeviceItem(device, address, name != null ? name : address, 0xFF2040C0);
            }
            addSelectionSeparator();
            gameSpecificFunctions();
            addSelectionListItem("Bluetooth Discoverable", "bluetooth-discoverable", 0xFF2040C0,
                    "bluetooth-discoverable".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
            addSelectionListItem("Bluetooth Scan", "bluetooth-scan", 0xFF2040C0,
                    "bluetooth-scan".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
            addSelectionSeparator();
            addSelectionListItem("Settings", "game-settings", 0xFF606060,
                    "game-settings".equals(selectedItemKey) ? 0xFF00FF00 : 0, 0, 0);
            // A first tap selects "game-exit" (ControlView), which then asks for the second tap.
            if ("game-exit".equals(selectedItemKey)) {
                addSelectionListItem("Exit? Tap again", "game-exit", 0xFFC00000, 0xFFFFFF00, 0, 0).alignBottom = true;
            } else {
                addSelectionListItem("Exit", "game-exit-to-confirm", 0xFF800000, 0, 0, 0).alignBottom = true;
            }
        }

        /**
         * A phone's item, keyed by its address; while its player is in, the player's colour square.
         */
        private void addDeviceItem(RemoteDevice device, String address, String label, int color) {
            int square = 0;
            for (PlayerInfo info : BaseGame.state().getSortedPlayers())
                if (info.getRemote() == device) square = info.getPlayerColorValue();
            addSelectionListItem(label, address, color, address.equals(selectedItemKey) ? 0xFF00FF00 : 0, square, 0);
        }

        /**
         * One entry of the selection list.
         */
        class ListItem {
            final String label, key;
            final int color, selColor, squareColor, textColor;
            boolean alignBottom = false;
            Bitmap icon = null;
            // 0 an item, else a separator, new column or arrows entry
            int kind = 0;

            ListItem(String label, String key, int color, int selColor, int squareColor, int textColor) {
                this.label = label;
                this.key = key;
                this.color = color;
                this.selColor = selColor;
                this.squareColor = squareColor;
                this.textColor = textColor;
            }
        }

        private static final int SEPARATOR = 1, NEW_COLUMN = 2, ARROWS = 3;

        void clearSelectionList() {
            selectionList.clear();
        }

        /**
         * @param color the item's fill
         * @param selColor frame of a selected item, 0 for none
         * @param squareColor a colour square at the item's left, 0 for none
         * @param textColor 0 for white
         */
        ListItem addSelectionListItem(String label, String key, int color, int selColor, int squareColor, int textColor) {
            ListItem item = new ListItem(label, key, color, selColor, squareColor, textColor);
            selectionList.add(item);
            return item;
        }

        void addSelectionSeparator() {
            ListItem item = new ListItem("", "", 0, 0, 0, 0);
            item.kind = SEPARATOR;
            selectionList.add(item);
        }

        void addSelectionNewColumn() {
            ListItem item = new ListItem("", "", 0, 0, 0, 0);
            item.kind = NEW_COLUMN;
            selectionList.add(item);
        }

        /**
         * A square of four direction arrows; polygonModeArrows shows the pressed one.
         *
         * @param step not drawn: while an arrow is held, PolygonHelper moves the vertex at its
         *             own speed
         */
        void addSelectionArrows(String key, float step, boolean enabled) {
            ListItem item = new ListItem("", key, enabled ? 0xFFFF00FF : 0xFF600060, 0, 0, 0);
            item.kind = ARROWS;
            selectionList.add(item);
        }

        /**
         * Places the items column by column (a full column continues in the next) and draws the
         * visible columns, recording each drawn item's place in listRectMap.
         */
        private void drawSelectionList(Canvas canvas) {
            listRectMap.clear();
            float m = layoutMarginX, h = listItemHeight;
            int col = 0;
            float row = 0;
            for (ListItem item : selectionList) {
                if (item.kind == NEW_COLUMN) {
                    if (row > 0) { col++; row = 0; }
                    continue;
                }
                if (item.kind == SEPARATOR) {
                    if (row > 0) row += 0.5f;
                    continue;
                }
                float rows = item.kind == ARROWS ? Math.min(3, Math.max(1, listRows - row)) : 1;
                if (row > 0 && row + rows > listRows) { col++; row = 0; }
                if (item.alignBottom) row = Math.max(row, listRows - rows);
                int visibleCol = col - listFirstColumn;
                if (visibleCol >= 0 && visibleCol < listVisibleColumns) {
                    float left = rControlIn.left + visibleCol * listColumnWidth + m;
                    float top = rControlIn.top + row * h + m / 2;
                    tmp.set(left, top, left + listColumnWidth - 2 * m, top + rows * h - m);
                    if (item.kind == ARROWS) {
                        float side = Math.min(tmp.width(), tmp.height());
                        tmp.set(tmp.centerX() - side / 2, tmp.top, tmp.centerX() + side / 2, tmp.top + side);
                    }
                    listRectMap.put(item.key, new Rect((int) tmp.left, (int) tmp.top, (int) tmp.right, (int) tmp.bottom));
                    if (item.kind == ARROWS) {
                        drawArrows(canvas, tmp, polygonModeArrows, item.color);
                    } else {
                        drawListItem(canvas, item, new RectF(tmp));
                    }
                }
                row += rows;
            }
            // a trailing new column that nothing filled is not counted
            listColumns = row > 0 ? col + 1 : col;
        }

        private void drawListItem(Canvas canvas, ListItem item, RectF r) {
            paintFill.setStyle(Paint.Style.FILL);
            paintFill.setColor(item.color);
            canvas.drawRoundRect(r, r.height() * 0.15f, r.height() * 0.15f, paintFill);
            if (item.selColor != 0) {
                paintFill.setStyle(Paint.Style.STROKE);
                paintFill.setStrokeWidth(Math.max(2, r.height() * 0.08f));
                paintFill.setColor(item.selColor);
                canvas.drawRoundRect(r, r.height() * 0.15f, r.height() * 0.15f, paintFill);
                paintFill.setStyle(Paint.Style.FILL);
            }
            float textLeft = r.left;
            if (item.squareColor != 0 || item.icon != null) {
                // the square is the item's left r.height() pixels
                RectF sq = new RectF(r.left, r.top, r.left + r.height(), r.bottom);
                sq.inset(r.height() * 0.12f, r.height() * 0.12f);
                drawBmpInRect(canvas, item.icon, sq, item.squareColor);
                textLeft += r.height();
            }
            tmp.set(textLeft, r.top, r.right, r.bottom);
            drawTextInRect(canvas, item.label, tmp, 0.5f, item.textColor != 0 ? item.textColor : 0xFFFFFFFF);
        }

        /**
         * Four triangles between the square's diagonals, as Controller.getButtonFromTriangles
         * divides it; pressed ones are drawn white.
         */
        private void drawArrows(Canvas canvas, RectF r, Controller controller, int color) {
            Collection<Controller.Button> pressed = controller.getButtons();
            float cx = r.centerX(), cy = r.centerY(), g = r.width() * 0.04f;
            drawTriangle(canvas, r.left + g, r.top, r.right - g, r.top, cx, cy - g, pressed.contains(Controller.Button.UP) ? 0xFFFFFFFF : color);
            drawTriangle(canvas, r.right, r.top + g, r.right, r.bottom - g, cx + g, cy, pressed.contains(Controller.Button.RIGHT) ? 0xFFFFFFFF : color);
            drawTriangle(canvas, r.left + g, r.bottom, r.right - g, r.bottom, cx, cy + g, pressed.contains(Controller.Button.DOWN) ? 0xFFFFFFFF : color);
            drawTriangle(canvas, r.left, r.top + g, r.left, r.bottom - g, cx - g, cy, pressed.contains(Controller.Button.LEFT) ? 0xFFFFFFFF : color);
        }

        private void drawTriangle(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
            path.reset();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.close();
            paintFill.setStyle(Paint.Style.FILL);
            paintFill.setColor(color);
            canvas.drawPath(path, paintFill);
        }

        /**
         * Pages the list by one column: +1 shows the next, -1 the previous.
         */
        void listScroll(int dir) {
            listFirstColumn = Math.max(0, Math.min(listColumns - listVisibleColumns, listFirstColumn + dir));
        }

        /**
         * @return true if the point is on a list item; ControlView has already selected it
         */
        boolean processListTouch(float x, float y) {
            for (Rect r : listRectMap.values()) {
                if (r.contains((int) x, (int) y)) return true;
            }
            return false;
        }

        //endregion

        //region game

        /**
         * The top bar with the restart button once a restart is offered, and the direction pad
         * with the pressed arrows lit.
         */
        void drawGameController(Canvas canvas, Controller controller) {
            canvas.drawColor(0xFF000000);
            drawBmpInRect(canvas, null, rBar, 0xFF101010);
            if (BaseGame.state().showGameOverRestart()) {
                drawBmpInRect(canvas, null, rRightBarIn, 0xFF008000);
                drawTextInRect(canvas, "Restart", rRightBarIn, 0.45f, 0xFFFFFFFF);
            }
            drawBmpInRect(canvas, null, rControlPadIn, 0xFF101018);
            int color = playerInfo != null ? playerInfo.getPlayerColorValue() : 0xFF808080;
            drawArrows(canvas, rArrowsIn, controller, blend(color, 0xFF000000, 0.5f));
        }

        /**
         * The caption, then one row per player: the pac-man in its colour, its number, score and
         * lives.
         */
        public void drawPlayerList(Canvas canvas, String caption, Set<PlayerInfo> playerList) {
            float w = canvas.getWidth(), h = canvas.getHeight();
            float rowH = Math.min(h / 10, w / 12);
            float m = w * 0.02f;
            tmp.set(m, m, w * 0.8f, m + rowH * 1.3f);
            mPaintText.setTextAlign(Paint.Align.LEFT);
            drawTextLeft(canvas, caption == null ? "" : caption, tmp, 0xFFFFFFFF);
            float top = tmp.bottom + rowH * 0.3f;
            for (PlayerInfo info : playerList) {
                if (top + rowH > h) break;
                RectF pac = new RectF(m, top, m + rowH, top + rowH);
                drawPlayer(canvas, pac, info);
                tmp.set(pac.right + m, top, w - m, top + rowH);
                drawTextLeft(canvas, String.format(Locale.ENGLISH, "Player %d   Score %d   Lives %d",
                        info.playerNumber, info.getScore(), info.getLives()), tmp, info.getPlayerColorValue());
                top += rowH * 1.2f;
            }
        }

        private void drawTextLeft(Canvas canvas, String text, RectF r, int color) {
            mPaintText.setTextScaleX(1);
            mPaintText.setTextSize(fitTextSize(mPaintText, text, r.height() * 0.7f, r.width()));
            mPaintText.getTextBounds(text, 0, text.length(), textBounds);
            mPaintText.setColor(color);
            canvas.drawText(text, r.left, r.centerY() - textBounds.exactCenterY(), mPaintText);
        }

        //endregion
    }
}
