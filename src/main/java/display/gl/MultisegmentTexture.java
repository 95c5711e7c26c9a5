/*
 * Builds one drawable from an ordered set of image segments, each of which can stack several
 * bitmaps with their own colours. appendSegment wraps each ITextureSegment in a SegmentInfo, gives
 * each distinct ITexture one shared TextureLayer, decodes missing bitmaps and files each
 * TextureInfo under its colour category. init later asks for uniqueLayerCount GL handles and
 * uploads each layer once, while deinit releases them and clears the loaded flags. renderTexture
 * walks the segments in z order, sets each quad's transform and colour uniforms, binds the layer
 * handle and draws. Segments should therefore be appended before init, because init sizes the
 * handle allocation from uniqueLayerCount.
 */
package display.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Build;
import android.util.SparseArray;

import app.CoreApplication;

import game.BaseGame;
import game.graphics.IColorCategory;
import game.graphics.ITexture;
import game.graphics.ITextureSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

public class MultisegmentTexture extends GLTexture {

	/**
	 * Cap on segments per texture; once reached, appendSegment logs and returns without adding
	 * anything.
	 */
	private static int MAXSEGMENTS = 100;
	
	/**
	 * The loaded flag is set by init and cleared by deinit, so each layer is uploaded once per
	 * init however many segments reference it.
	 */
	static public class TextureLayer {
		// if textureSegments with same color have textures e.g. left foot texture and right foot texture for characters,
		// they are both using one TextureLayer which allocates only one gl resource
		private ITexture textureEnum;
		private int handle;
		private boolean loaded = false;

		TextureLayer(ITexture texture) {
			this.textureEnum = texture;
		}

		public IColorCategory getColorCategory() { return this.textureEnum.getColorCategory(); }
	}

	/**
	 * Per-use record of a layer inside one segment; the preset fields are read only when that
	 * segment has switched to independent texture placement.
	 */
	static public class TextureInfo {
		TextureLayer textureLayer;

		// description of allowed texture positioning and rotation within segment space (texture+segment is in textureSegment structure)
		public float presetX;
		public float presetY;
		public boolean presetPositionRelative = false;
		public float presetScaleX;
		public float presetScaleY;
		public float presetRotation;
		private int color; // color is integrated within textureinfo

		public TextureInfo(TextureLayer textureLayer) {
			this.textureLayer = textureLayer;
		}

		public TextureLayer getTextureLayer() { return this.textureLayer; }

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public Bitmap getBitmap() { return this.textureLayer.textureEnum.getBitmap(); }
		int getHandle() { return textureLayer.handle; }
	}
	
	/**
	 * Per-segment drawing state; the changing* values are combined with the owner's rotation,
	 * scale and pre-rotation only under default placement.
	 */
	public static class SegmentInfo {	

		private TextureInfo[] textures;
		private boolean visible = true; // visibility per segment

		public void setChangingScale(float vx, float vy) {
			changingScale.set(vx, vy);
		}

		public void setChangingParameters(float a, float vx, float vy) {
			changingRotation = a;
			changingScale.set(vx, vy);
		}

		public void setChangingPreRotation(float a) {
			changingPreRotation = a;
		}

		private boolean defaultTexturePlacement = true;

		private float changingRotation;
		private float changingPreRotation;

		private final PointF changingScale = new PointF(1.0f, 1.0f);
		private float alpha = 1.0f;
		private float zoom = 1.0f;
		private ITextureSegment textureSegment;

		SegmentInfo(ITextureSegment textureSegment) {
			this.textureSegment = textureSegment;
		}

		public void setAlpha(float f) {
			this.alpha = f;
		}
		public float getAlpha() {
			return this.alpha;
		}
		
		public void setVisible(boolean vis) {
			this.visible = vis;
		}

		public ITextureSegment getTextureSegment() { return textureSegment; }

		int getzOrder() { return textureSegment.getzOrder(); }
		float getSx() { return textureSegment.getSx(); }
		float getSy() { return textureSegment.getSy(); }

		public void setZoom(float zoom) { this.zoom = zoom;	}
		/**
		 * Combined zoom is the local factor times the segment's own factor, e.g. 2.0 set here and
		 * 0.5 from the segment gives 1.0.
		 */
		public float getZoom() { return this.zoom * textureSegment.getZoom(); }

		float getCenterPosition() { return textureSegment.getCenterPosition(); }
		boolean getFlipX() { return textureSegment.getFlipX(); }

		public TextureInfo[] getTextures() { return textures; }

		// renders all textures of the segment; MultiSegmentInfo renders its own multiTextures instead
		public TextureInfo[] getTexturesToRender() { return textures; }

		/**
		 * Switches renderTexture to per-texture presets for this segment; nothing here sets it
		 * back to default placement.
		 */
		public void independentTexturePlacement() { this.defaultTexturePlacement = false; }
	}

	/**
	 * Draws multiTextures, which exist only after allocMultiTextures, while its textures array is
	 * still filled by appendSegment and used by init and deinit for uploading.
	 */
	public static class MultiSegmentInfo extends SegmentInfo {
		private TextureInfo[] multiTextures = null;
		MultiSegmentInfo(ITextureSegment segment) {
			super(segment);
		}

		public void allocMultiTextures(int count) { this.multiTextures = new TextureInfo[count]; }

		@Override
		public TextureInfo[] getTexturesToRender() { return this.multiTextures; }
	}

	/**
	 * Orders by ascending zOrder, so lower values are drawn first, with ties broken by the
	 * segment's hashCode; two entries that compare as 0 count as equal, and add keeps only the
	 * first.
	 */
	private final TreeSet<SegmentInfo> segments = new TreeSet<>(new Comparator<SegmentInfo>() {
	    @Override
	    public int compare(SegmentInfo o1, SegmentInfo o2) {
	    	int c;
	    	c = Integer.compare(o1.getzOrder(), o2.getzOrder());
			if (c != 0)
				return c;
			return Integer.compare(o1.textureSegment.hashCode(), o2.textureSegment.hashCode());
	    }
	});
	
	public TreeSet<SegmentInfo> getSegments() { return segments; }
	
	/**
	 * Linear scan by reference identity; returns null when the segment was never appended.
	 */
	public SegmentInfo getSegment(ITextureSegment textureSegment) {
		for (SegmentInfo s : segments) {
			if (s.textureSegment == textureSegment) {
				return s;
			}
		}
		return null;
	}

	// texture+segment+image+color
	// s[0]
	//   ->t[0] -> l[0]->c[0]
	//   ->t[1] -> l[1]->c[1] ...
	// s[1]
	//   ->t[0] -> l[1]->c[1] ...

	private SparseArray<TextureInfo> textureLayers = new SparseArray<>();
	/**
	 * One layer per distinct ITexture; its size becomes uniqueLayerCount, which sets how many GL
	 * handles init allocates.
	 */
	private HashMap<ITexture, TextureLayer> uniqueLayers = new HashMap<>();
	private int uniqueLayerCount = 0;
	/**
	 * Colour category to every TextureInfo using it, so one setColor call recolours all of them.
	 */
	private HashMap<IColorCategory, ArrayList<TextureInfo>> colorMap = new HashMap<>();
	/**
	 * Handle-to-texture-name map rebuilt in init; renderTexture only uses it to log handles that
	 * are missing from it.
	 */
	private HashMap<Integer,String> tmpTexMap = new HashMap<>();
	
	
	public MultisegmentTexture() {
		super();
	}

	/**
	 * Starts with a white colour and keeps the resources needed to decode bitmaps; with the
	 * no-argument constructor, setResources must be called before appending segments that lack
	 * bitmaps.
	 */
	public MultisegmentTexture(Context context) {
		super();
		setColor(Color.WHITE);
		setResources(context.getResources());
	}
	
	/**
	 * Stays true until the first texture is appended, so only that bitmap sets the target aspect
	 * ratio.
	 */
	private boolean first = true;
	private Resources resources = null;
	
	public void setResources(Resources resources) { this.resources = resources; }
	
	public MultisegmentTexture name(String name){
		setName(name);
		return this;
	}
	
	public MultisegmentTexture addToHelper(){
		BaseGame.helper().addTexture(this);
		return this;
	}

	public MultisegmentTexture appendSegment(ITextureSegment segment) {
		return appendSegment(segment, false);
	}

	public MultisegmentTexture appendMultiSegment(ITextureSegment segment) {
		return appendSegment(segment, true);
	}

	/**
	 * The SegmentInfo goes into the set before its textures are built, so a failure inside the try
	 * leaves it there with a partly filled textures array.
	 */
	private MultisegmentTexture appendSegment(ITextureSegment segment, boolean multiSegment) {
		try {
			if (segments.size() >= MAXSEGMENTS) {
				CoreApplication.logMsg("MultiBitmapColorTexture.appendSegment() segments.size() >= MAXSEGMENTS");
				return this;
			}

			SegmentInfo segInf;
			if (multiSegment) {
				segInf = new MultiSegmentInfo(segment);
			} else {
				segInf = new SegmentInfo(segment);
			}
			this.segments.add(segInf);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at the resource's pixel size, with no density scaling.
			options.inScaled = false;

			segInf.textures = new TextureInfo[segment.getTextures().length];

			int i = 0;
			for (ITexture texture : segment.getTextures()) {
				TextureLayer textureLayer;
				// A texture already used by any segment reuses its layer, so it gets no second GL
				// upload.
				if (uniqueLayers.containsKey(texture)) {
					textureLayer = uniqueLayers.get(texture);
				} else {
					textureLayer = new TextureLayer(texture);
					uniqueLayers.put(texture, textureLayer);
				}
				TextureInfo texInfo = new TextureInfo(textureLayer);
				// Registered once per use, so a category that appears in three segments ends up
				// with three entries.
				setupTextureColorCategory(texture.getColorCategory(), texInfo);

				// The decoded bitmap is cached on the ITexture itself, so it is decoded only once
				// even across segments.
				if (texture.getBitmap() == null) {
					texture.setBitmap(BitmapFactory.decodeResource(resources, texture.getResourceId(), options));
				}

				if (first) {
					first = false;
					setTargetRectangleAspectRatio(texInfo.getBitmap().getWidth(), texInfo.getBitmap().getHeight());
				}
				segInf.textures[i] = texInfo;
				i++;
			}
			// Refreshed after every append so init always sees the current number of distinct
			// layers.
			this.uniqueLayerCount = uniqueLayers.size();
		} catch (Exception err) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.appendSegment() %s err=%s", name, err.getMessage()));
		}
		return this;
	}

	public void setupTextureColorCategory(IColorCategory colorCategory, TextureInfo texture) {
    	ArrayList<TextureInfo> texturesWithSameColor;
    	if (colorMap.containsKey(colorCategory)) {
    		texturesWithSameColor = colorMap.get(colorCategory);
    	} else {
    		texturesWithSameColor = new ArrayList<>();
    		colorMap.put(colorCategory, texturesWithSameColor);
    	}
    	texturesWithSameColor.add(texture);
	}

	/**
	 * An unknown category is silently ignored; any other failure is logged and rethrown as a
	 * RuntimeException.
	 */
	public synchronized void setColor(IColorCategory colorCategory, int color) {
		try {
			if (!colorMap.containsKey(colorCategory)) {
				return;
			}
			ArrayList<TextureInfo> texturesWithSameColor = colorMap.get(colorCategory);
			if (texturesWithSameColor == null) throw new RuntimeException("texturesWithSameColor shouldn't be null");
			for (TextureInfo texture : texturesWithSameColor) {
				texture.color = color;
			}
		} catch (Exception err) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.setColor() gl.name=%s colorCategory=%s err=%s", name, colorCategory.getName(), err.getMessage()));
			throw new RuntimeException("setColor() failed");
		}
	}

	/**
	 * Base position shared by all segments; renderTexture passes it to the parent each time, with
	 * an offset for segments that have sx or sy.
	 */
	private PointF position = new PointF(0,0);

	/**
	 * Multiplies the sx/sy offsets in renderTexture; at 0 every segment sits at the base position.
	 */
	private float size = 0.0f;
	private float rotation = 0.0f;
	private boolean flipX = false;
	private boolean flipY = false;
	
	public float getSize() { return size; }
	public void setSize(float size) { this.size = size; }

	// position and scale
	@Override
	public void setPosition(float x, float y) { // TextureSegment
		position.x = x;
		position.y = y;
	}

	@Override
	public void setRotation(float r) { // Texture + TextureSegment
		rotation = r;
	}

	@Override
	public void setRotationAndFlip(float r, boolean fx, boolean fy) {
		rotation = r;			// Texture angle
		flipX = fx;		// Texture flip
		if (flipY != fy)
			flipY = fy;		// Segment flip
	}

	/**
	 * Set per segment during renderTexture so getAlpha returns segment alpha times base alpha,
	 * e.g. 0.5 × 0.8 = 0.4.
	 */
	private float currentRenderingAlpha = 1.0f;

	@Override
	public float getAlpha() {
		return currentRenderingAlpha * super.getAlpha();
	}

	@Override
	public synchronized void init() {
		if (this.isInitialized()) {
			return;
		}
		this.setInitialized(true);
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.init() frameNo=%d name=%s", BaseGame.scene().getRenderer().getFrameNo(), this.name));
		try {
			// One handle slot per unique layer, which indT indexes from 0 up to uniqueLayerCount
			// minus 1 below.
			allocTextures(uniqueLayerCount);

			tmpTexMap.clear();
			boolean first = true;
			int indT = 0;
			int indL = 0;

			// foreach unique textureEnum (one or more segments with same textureEnum has at least one binding textureInfo struct)
			// get prepared bitmap and handle storage and load it into gl texture
			for (SegmentInfo s : segments) {
				for (int i = 0; i < s.textures.length; i++) {
					TextureInfo textureInfo = s.textures[i];
					Bitmap b = textureInfo.getBitmap();

					// Only the first TextureInfo that reaches a layer uploads it; later ones only
					// copy its handle, which keeps indT equal to the number of distinct layers.
					if (!textureInfo.textureLayer.loaded) {
						textureInfo.textureLayer.handle = getTextureHandle(indT);
						GLUtil.createBitmapTexture(textureInfo.getHandle(), b);
						textureInfo.textureLayer.loaded = true;
						indT++;
					}
					// One entry per TextureInfo across all segments, keyed by a running index in
					// set order.
					textureLayers.append(indL++, textureInfo);
					tmpTexMap.put(textureInfo.getHandle(), textureInfo.textureLayer.textureEnum.getName());

					if (first) {
						first = false;
						int sourceTextureWidth = b.getWidth();
						int sourceTextureHeight = b.getHeight();
						// Source ratio is fixed at 1:1 whatever the first bitmap's size is.
						setSourceTextureRatio(1.0f, 1.0f);
					}
				}
			}
		} catch (Exception err) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.init() %s err=%s", name, err.getMessage()));
		}
	}

	@Override
	public synchronized void deinit() { 
		if (!this.isInitialized()) {
			return;
		}
		this.setInitialized(false);
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.deinit() frameNo=%d name=%s", BaseGame.scene().getRenderer().getFrameNo(), this.name));
		try {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.deinit() name=%s dealloc handles=%s", name, Arrays.toString(getTextureHandles())));
			// GL textures are released only above API level M; the loaded flags are cleared either
			// way, so the next init uploads again.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				deallocTextures();
			}
			for (SegmentInfo s : segments) {
				for (int i = 0; i < s.textures.length; i++) {
					s.textures[i].textureLayer.loaded = false;
				}
			}
		} catch (Exception err) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.deinit() %s err=%s", name, err.getMessage()));
		}
	}

	@Override
	public void renderTexture(){
		try {
			for (SegmentInfo s : segments) {
				if (!s.visible) {
					continue;
				}

				// State set here stays on this object for the segment's draws, and getAlpha reads
				// currentRenderingAlpha while the colour is applied.
				setCenterPosition(s.getCenterPosition());
				currentRenderingAlpha = s.getAlpha();

				// default behaviour is to render all textures of segment to same position with same scale but with aspect ratio of first (index==0) texture
				// position is possible to offset by s.getSx() and s.getSy() for particular segments

				if (s.defaultTexturePlacement) {
					// Segment rotation is added to the base rotation, and the segment flip is
					// XORed with the texture flip.
					super.setRotationAndFlip(rotation + s.changingRotation, s.getFlipX() != flipX, flipY);
					setScaleVector(s.changingScale.x * s.getZoom() , s.changingScale.y * s.getZoom());
					this.setPreRotation(s.changingPreRotation);

					// if particular segment specifies own sx or sy, offset its position by that amount rotated with the texture
					if (s.getSx() != 0 || s.getSy() != 0) {
						double radians = rotation * Math.PI / 180;
						double cos = Math.cos(radians);
						double sin = Math.sin(radians);
						double i, j;
						i = cos * (getAspectSize().x * size * s.getSx()) - sin * (getAspectSize().y * size * s.getSy());
						j = cos * (getAspectSize().y * size * s.getSy()) + sin * (getAspectSize().x * size * s.getSx());
						super.setPosition(position.x + i, position.y + j);
					} else {
						super.setPosition(position.x, position.y);
					}

					// Under default placement, parameters go out once per segment; independent
					// placement sends them again for each texture below.
					renderParams();
				}

				TextureInfo[] texturesToRender = s.getTexturesToRender();
				for (TextureInfo textureInfo : texturesToRender) {
					if (!s.defaultTexturePlacement) {
						super.setRotationAndFlip(textureInfo.presetRotation, s.getFlipX() != flipX, flipY);
						setScaleVector(textureInfo.presetScaleX * s.getZoom(), textureInfo.presetScaleY * s.getZoom());
						// relative position takes texture inside the same rectange as all other segments (positions and scales) within textureSegment and doesn't depend on sx, sy
						if (textureInfo.presetPositionRelative) {
							// Relative presets are offsets from the base position, while absolute
							// presets ignore it entirely.
							super.setPosition(textureInfo.presetX + position.x, textureInfo.presetY + position.y);
						} else {
							super.setPosition(textureInfo.presetX, textureInfo.presetY);
						}
						renderParams();
					}

					// apply the color of each texture; alpha of the segment is applied through getAlpha()
					setColor(textureInfo.color);
					GLES20.glUniform4fv(getColorHandle(), 1, getColor(), 0);
					GLES20.glUniform3fv(getScaleVectorHandle(), 1, getScaleVector(), 0);
					if (tmpTexMap.get(textureInfo.getHandle()) == null) {
						CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.renderTexture() render %s handle=%d tex=%s", name, textureInfo.getHandle(), tmpTexMap.get(textureInfo.getHandle()) != null ? tmpTexMap.get(textureInfo.getHandle()) : "null"));
					}
					// Binds the shared layer handle, so textures on the same layer draw the same
					// uploaded image.
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureInfo.getHandle());
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
				}
			}
		} catch (Exception err) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.renderTexture() %s err=%s", name, err.getMessage()));
		}
	}

}
