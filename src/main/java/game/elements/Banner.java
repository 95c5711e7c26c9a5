/*
 * Shows one of two kinds of banner: two centred lines of outlined text, or a short label over a
 * coloured rectangle in one corner of the screen. The add methods build their text elements and
 * background on first use and reuse them on later calls. Each add call marks the banner visible,
 * stamps the show time and appends the label to the element name. remove() takes every piece built
 * so far out of the scene. contains() hit-tests only the last corner rectangle.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import game.BaseGame;
import game.GameHelper;
import game.geometry.Vertex;

import java.util.ArrayList;

public class Banner extends Element {
	
	/**
	 * Set by both add methods and cleared by remove, so a second remove call does nothing.
	 */
	private boolean visible = false;
	/**
	 * Milliseconds from System.currentTimeMillis at the latest add or addSquareBanner call; 0
	 * until the first one.
	 */
	private long showTime = 0;
	private TextElement text1 = null;
	private TextElement text2 = null;

	public TextElement squareText = null;
	public int color = 0;
	private SceneLines squareBackground = null;
	/**
	 * Null until addSquareBanner runs, and contains returns false while it is null.
	 */
	public RectF bannerRect = null;
	
	/**
	 * Create Banner.
	 */
	public Banner() {
		super();
		setName("Banner");
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public long getShowTime() {
		return showTime;
	}
	
	public void add(String string1, String string2) {
		// The name grows with every call: "Banner" followed by add("Game Over", ...) gives
		// "Banner_game_over", and a later call appends again. string1 must be non-null.
		setName(getName() + "_" + string1.toLowerCase().replace(" ", "_"));
		visible = true;
		showTime = System.currentTimeMillis();

		// The first line is centred and raised by 44: a 1000×600 game size gives (500, 256).
		PointF point = new PointF();
		point.set(BaseGame.game().getGameSize());
		point.x /= 2;
		point.y /= 2;
		point.y -= 44;

		// The point only reaches the constructors, so text positions and style come from the first
		// call, and later calls just replace text and size.
		if (text1 == null) {
			text1 = new TextElement(point, 0xFF000000);
			text1.setPrintTextSize(256);
			text1.outlineFactor = 16f;
			text1.outlineColor = 0xFFFFFFFF;
			text1.setzOrder(23);
		}

		// text2 is built with the point 133 further down, at 389 in the example above.
		point.y += 133;
		if (text2 == null) {
			text2 = new TextElement(point, 0xFF000000);
			text2.setPrintTextSize(256);
			text2.outlineFactor = 16f;
			text2.outlineColor = 0xFFFFFFFF;
			text2.setzOrder(23);
		}

		text1.setText(string1);
		text1.setDrawSize(144);
		text1.initRendering();
		// Only the first line's fade alpha is reset here; setBanner2Alpha controls the second
		// line's.
		text1.setFadeAlpha(1);
		text1.setElementState(Element.State.OPERATING);
		BaseGame.scene().addElement(text1);

		text2.setText(string2);
		text2.setDrawSize(67);
		text2.initRendering();
		text2.setElementState(Element.State.OPERATING);
		BaseGame.scene().addElement(text2);
	}
	
	public boolean contains(float x, float y) {
		if (bannerRect == null) {
			return false;
		} else {
			return bannerRect.contains(x, y);
		}
	}
	
	/**
	 * Use specified color for banner.
	 * 
	 * @param color
	 *            to use
	 */
	public void setColor(int color) {
		// Only the two text lines are recoloured; the square label and the public color field are
		// left as they are.
		if (text1 != null) {
			text1.setColor(color);
		}
		if (text2 != null) {
			text2.setColor(color);
		}
	}

	/**
	 * Set alpha (opacity) for banner.
	 * 
	 * @param alpha
	 *            amount of opacity <code>&lt;0;1&gt;</code>
	 */
	public void setBanner2Alpha(float alpha) {
		if (text2 != null) {
			text2.setFadeAlpha(alpha);
		}
	}
	
	/**
	 * Add another Banner.
	 * 
	 * @param label
	 *            the text for banner
	 * @param left
	 *            bar location
	 * @param top
	 *            bar location
	 * @param color
	 *            bar color
	 */
	public void addSquareBanner(String label, boolean left, boolean top, int color) {
		setName(getName() + "_" + label.toLowerCase().replace(" ", "_"));
		visible = true;
		showTime = System.currentTimeMillis();

		// Corner rectangle in a 1000-wide space, 40% wide and 30% high. For example, left=false
		// and top=true gives x 600–1000 and y 0 to 0.3·GAME_HEIGHT.
		float left0 = (float) (left ? 0 : 0.6) * 1000;
		float left1 = (float) (left ? 0.4 : 1) * 1000;
		float top0 = (float) (top ? 0.0 : 0.7) * GameHelper.GAME_HEIGHT;
		float top1 = (float) (top ? 0.3 : 1) * GameHelper.GAME_HEIGHT;

		this.color = color;

		bannerRect = new RectF(left0, top0, left1, top1);

		// Text and background are built on the first call only. Their geometry, bannerRect and the
		// colour follow each call.
		if (squareText == null) {
			squareText = new TextElement(new PointF(bannerRect.centerX(), bannerRect.centerY()), 0xFFffFFff);
			squareText.textRatioX = 1.5f;
			squareText.setzOrder(25);
			squareText.outlineFactor = 16f;
			squareText.inlineFactor = 24f;
			squareText.outlineColor = 0xFF000000;
			squareText.setPrintTextSize(128);
		}
		squareText.setTextPos(new PointF(bannerRect.centerX(), bannerRect.centerY()));

		if (squareBackground == null) {
			squareBackground = new SceneLines();
			squareBackground.setzOrder(24);
			squareBackground.getGlLine().setShapeType(GLES20.GL_TRIANGLE_STRIP);
		}
		// Vertices go top-left, top-right, bottom-left, bottom-right, so the triangle strip draws
		// two triangles that cover the rectangle.
		ArrayList<Vertex> vertices = new ArrayList<>();
		vertices.add(new Vertex(left0, top0));
		vertices.add(new Vertex(left1, top0));
		vertices.add(new Vertex(left0, top1));
		vertices.add(new Vertex(left1, top1));
		squareBackground.setVertices(vertices);

		squareText.setText(label);
		// The label text is always green; the color argument only tints the background.
		squareText.setColor(0xFF00FF00);
		squareText.setDrawSize(50);
		squareText.initRendering();

		BaseGame.scene().addElement(squareText);

		// Position is zeroed and scale set to 1 because the vertices already hold absolute
		// coordinates.
		squareBackground.getGlLine().setPosition(0, 0);
		squareBackground.getGlLine().setColor(color);
		squareBackground.getGlLine().setScale(1, 1);
		BaseGame.scene().triangleElements.add(squareBackground);
	}
	
	/**
	 * Remove this Banner from scene.
	 */
	public void remove() {
		// Cached elements stay alive after removal, so the next add call reuses them.
		if (visible) {
			visible = false;
			if (text1 != null) {
				BaseGame.scene().removeElement(text1);
			}
			if (text2 != null) {
				BaseGame.scene().removeElement(text2);
			}
			if (squareText != null) {
				BaseGame.scene().removeElement(squareText);
			}
			if (squareBackground != null) {
				BaseGame.scene().triangleElements.remove(squareBackground);
			}

		}
	}
}
