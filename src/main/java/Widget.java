/*
 * Gives UI components a rectangle, a background color and border styles, and paints each one
 * inside a clip and translation pushed on a shared static stack. render pushes the widget's
 * bounds, paints its content, then pops; a widget painting a child inside itself pushes a further
 * level, so each pushClip must be matched by one popClip in reverse order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base class for UI components: bounds, background color and border styles.
 */
public class Widget
{
	public static final BorderStyle defaultStyle = BorderStyle.EMPTY;
	// saved clip rectangles and translations, one entry per nesting level
	public static short[] savedClipX = new short[4];
	public static short[] savedClipY = new short[4];
	public static short[] savedClipW = new short[4];
	public static short[] savedClipH = new short[4];
	public static short[] savedTranslateX = new short[4];
	public static short[] savedTranslateY = new short[4];
	/**
	 * Index of the next free slot; with four slots per array, at most four levels can be pushed at
	 * once.
	 */
	public static byte clipDepth;

	public short left, top, width, height;
	public BorderStyle style;
	public BorderStyle selectedStyle;
	public int color;
	public boolean visible, selected;

	public final void pushBounds(Graphics g) { pushClip(g, left, top, width, height, left, top); }
	/**
	 * Saves the current clip, then intersects it with the given rectangle in the current
	 * coordinates before translating, so the rectangle is in parent coordinates while later
	 * drawing uses the new origin.
	 */
	public static final void pushClip(Graphics g, int cx, int cy, final int width, final int height, int tx, int ty) {
		savedClipX[clipDepth] = (short)g.getClipX();
		savedClipY[clipDepth] = (short)g.getClipY();
		savedClipW[clipDepth] = (short)g.getClipWidth();
		savedClipH[clipDepth] = (short)g.getClipHeight();
		savedTranslateX[clipDepth] = (short)tx;
		savedTranslateY[clipDepth] = (short)ty;
		clipDepth++;
		g.clipRect(cx, cy, width, height);
		g.translate(tx, ty);
	}

	/**
	 * The saved clip was recorded before translating, so the origin is restored first and only
	 * then is setClip applied.
	 */
	public static final void popClip(Graphics g) { clipDepth--;
	g.translate( - savedTranslateX[clipDepth], - savedTranslateY[clipDepth]);
	g.setClip(savedClipX[clipDepth], savedClipY[clipDepth], savedClipW[clipDepth], savedClipH[clipDepth]);}

	public Widget(BorderStyle style) 
	{ this.style = (style == null) ? defaultStyle : style; color = -1; }
	public Widget(BorderStyle style, int bgColor, int left, int top, int width, int height)
	{ this.style = (style == null) ? defaultStyle : style; this.color = bgColor;
		this.left = (short)left;
		this.top = (short)top;
		this.width = (short)width;
		this.height = (short)height;
	}
	public void setWidth(int width) { this.width = (short)width; }
	/**
	 * Negative codes are resolved against the background, a fixed color when selected; other
	 * values are used as is. Masking with 0xFEFEFE clears each channel's low bit so the shift
	 * moves no bits across channels. Example: bg 0x808080 darkens to 0x404040 and lightens to
	 * 0xBFBFBF.
	 */
	public final void setPaintColor(Graphics g, int color) {
		int bg = (selected) ? 0x944900 : this.color;
		if (color == COLOR_TRANSPARENT_BACK) // lighten
			color = (bg & 0xFEFEFE) + 0xFEFEFE >> 1;
		else
			if (color == COLOR_BACK) // darken
			color = (bg & 0xFEFEFE) >> 1;
		else
			if (color == COLOR_NORMAL) 
			color = bg;
		g.setColor(color);
	}
	/**
	 * The background is filled before the border so the style draws on top; a selected widget with
	 * a selectedStyle uses it instead of style.
	 */
	public void paintContent(Graphics g) {
		if (color != -1) {
			setPaintColor(g, Widget.COLOR_NORMAL);
			g.fillRect(0, 0, width, height);
		}
		if (selected && selectedStyle != null) {
			selectedStyle.paint(this, g);
			return;
		}
		style.paint(this, g);
	}
	public final void render(Graphics g) { pushBounds(g); paintContent(g); popClip(g); }
	static final int COLOR_TRANSPARENT_BACK = -2;
	static final int COLOR_BACK = -3;
	static final int COLOR_NORMAL = -4;
}
