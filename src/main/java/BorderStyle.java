/*
 * Describes and paints rectangular widget borders: bevelled edges drawn as nested one-pixel rings,
 * plus either a filled band or filled inset strips. The constructors turn a flag word and width
 * into colors and ring counts once, and paint reads those fields against the widget's current
 * width and height, so one instance can serve many widgets. Shared presets are built in the static
 * fields and initializer.
 */
import javax.microedition.lcdui.Graphics;

public final class BorderStyle {
    public static final BorderStyle PLAIN;
    public static final BorderStyle EMPTY = new BorderStyle(0, 0, 0, 0, 0);
    public static final BorderStyle RAISED = new BorderStyle(22, 1);
    public static final BorderStyle SUNKEN = new BorderStyle(22, 2);
    /**
     * Per-side insets all start equal to the constructor width; only withInsets sets them
     * separately.
     */
    public byte bottomInset;
    public int darkColor;
    public short flags;
    public int fillColor;
    public int innerDarkColor;
    public int innerLightColor;
    public byte innerSteps;
    public int lightColor;
    public byte leftInset;
    public byte outerSteps;
    public byte rightInset;
    public byte thickness;
    public byte topInset;

    static {
        new BorderStyle(38, 2);
        PLAIN = new BorderStyle(38, 1);
    }

    /** Creates a style with flag 64 (fill the inset area) and the given per-side insets. */
    public static final BorderStyle withInsets(int left, int right, int top, int bottom) {
        BorderStyle borderStyle = new BorderStyle(64, 0, 0);
        borderStyle.leftInset = (byte) left;
        borderStyle.rightInset = (byte) right;
        borderStyle.topInset = (byte) top;
        borderStyle.bottomInset = (byte) bottom;
        return borderStyle;
    }

    public BorderStyle(int flags, int width, int fillColor) {
        this(flags, width, fillColor, 0, 0);
    }

    /**
     * Uses Widget's COLOR_NORMAL as fill, COLOR_TRANSPARENT_BACK as highlight and COLOR_BACK as
     * shadow.
     */
    public BorderStyle(int flags, int width) {
        this(flags, width, Widget.COLOR_NORMAL, Widget.COLOR_TRANSPARENT_BACK, Widget.COLOR_BACK);
    }

    public BorderStyle(int flags, int width, int fillColor, int highlight, int shadow) {
        this.flags = (short) flags;
        this.fillColor = fillColor;
        byte b = (byte) width;
        this.leftInset = b;
        this.rightInset = b;
        this.topInset = b;
        this.bottomInset = b;
        this.thickness = b;
        // Bit 2 enables the bevel; without it the colors and step counts stay 0, so paint draws no
        // rings. Bit 32 decides whether highlight goes to the light (top and right) edges or to
        // the dark (bottom and left) ones.
        if ((flags & 2) != 0) {
            if ((flags & 32) != 0) {
                this.lightColor = highlight;
                this.darkColor = shadow;
            } else {
                this.lightColor = shadow;
                this.darkColor = highlight;
            }
            // With bits 2 and 4 both set, the whole width is one outer bevel: RAISED (22) with
            // width 1 gives outerSteps 1 and innerSteps 0.
            if ((flags & 6) == 6) {
                this.innerLightColor = this.lightColor;
                this.innerDarkColor = this.darkColor;
                this.outerSteps = b;
            } else {
                // inner bevel uses swapped colors
                this.innerLightColor = this.darkColor;
                this.innerDarkColor = this.lightColor;
                // Otherwise about a third of the width, rounded, goes to each bevel: width 4 gives
                // (4+1)/3 = 1 outer and 1 inner ring, leaving offsets 1 and 2 for the fill band in
                // paint.
                this.innerSteps = (byte) ((width + 1) / 3);
                this.outerSteps = this.innerSteps;
            }
        }
    }

    public final void paint(Widget widget, Graphics graphics) {
        short height = widget.height;
        short width = widget.width;
        int step = this.outerSteps;
        // Outer rings run from offset outerSteps-1 down to 0; each draws top and right edges in
        // lightColor and bottom and left in darkColor, with vertical edges shortened by a pixel so
        // corners are not drawn twice.
        while (true) {
            step--;
            if (step < 0) {
                break;
            }
            widget.setPaintColor(graphics, this.lightColor);
            graphics.drawLine(step, step, (width - step) - 1, step);
            graphics.drawLine((width - 1) - step, step + 1, (width - 1) - step, (height - 2) - step);
            widget.setPaintColor(graphics, this.darkColor);
            graphics.drawLine(step, (height - 1) - step, (width - 1) - step, (height - 1) - step);
            graphics.drawLine(step, step + 1, step, (height - step) - 2);
        }
        // Inner rings sit just inside thickness and move outward one pixel per step, in the
        // swapped inner colors; their top edge follows topInset rather than thickness.
        int innerStep = this.innerSteps;
        while (true) {
            innerStep--;
            if (innerStep >= 0) {
                widget.setPaintColor(graphics, this.innerLightColor);
                graphics.drawLine((this.thickness - innerStep) - 1, (this.topInset - innerStep) - 1, (width - this.thickness) + innerStep, (this.topInset - innerStep) - 1);
                graphics.drawLine((width - this.thickness) + innerStep, this.topInset - innerStep, (width - this.thickness) + innerStep, (height - this.thickness) + innerStep);
                widget.setPaintColor(graphics, this.innerDarkColor);
                graphics.drawLine((this.thickness - innerStep) - 1, (height - this.thickness) + innerStep, ((width - this.thickness) + innerStep) - 1, (height - this.thickness) + innerStep);
                graphics.drawLine((this.thickness - innerStep) - 1, this.topInset - innerStep, (this.thickness - innerStep) - 1, ((height - this.thickness) + innerStep) - 1);
            } else {
                // Flag 64 fills the four inset strips with COLOR_NORMAL instead of drawing a band,
                // and draws nothing more when the widget's color is -1.
                if ((this.flags & 64) != 0) {
                    if (widget.color == -1) {
                        return;
                    }
                    widget.setPaintColor(graphics, Widget.COLOR_NORMAL);
                    graphics.fillRect(0, 0, this.leftInset, height);
                    graphics.fillRect(width - this.rightInset, 0, this.rightInset, height);
                    graphics.fillRect(this.leftInset, 0, (width - this.leftInset) - this.rightInset, this.topInset);
                    graphics.fillRect(this.leftInset, height - this.bottomInset, (width - this.leftInset) - this.rightInset, this.bottomInset);
                    return;
                }
                // A fillColor of -1 means no band.
                if (this.fillColor == -1) {
                    return;
                }
                // The band covers offsets from outerSteps up to thickness - innerSteps - 1,
                // between the two bevels; EMPTY gives the range 0 to -1, so no ring is drawn.
                int fillEnd = this.thickness - this.innerSteps;
                int fillStart = this.outerSteps;
                widget.setPaintColor(graphics, this.fillColor);
                for (int ring = fillEnd - 1; ring >= fillStart; ring--) {
                    graphics.drawRect(ring, ring, (width - (ring * 2)) - 1, (height - (ring * 2)) - 1);
                }
                return;
            }
        }
    }
}
