import javax.microedition.lcdui.Graphics;

public final class BorderStyle {
    public static final BorderStyle PLAIN;
    public static final BorderStyle EMPTY = new BorderStyle(0, 0, 0, 0, 0);
    public static final BorderStyle RAISED = new BorderStyle(22, 1);
    public static final BorderStyle SUNKEN = new BorderStyle(22, 2);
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

    public BorderStyle(int i, int i2, int i3) {
        this(i, i2, i3, 0, 0);
    }

    public BorderStyle(int i, int i2) {
        this(i, i2, -4, -2, -3);
    }

    public BorderStyle(int i, int i2, int i3, int i4, int i5) {
        this.flags = (short) i;
        this.fillColor = i3;
        // Widths above 127 wrap when cast to byte.
        byte b = (byte) i2;
        this.leftInset = b;
        this.rightInset = b;
        this.topInset = b;
        this.bottomInset = b;
        this.thickness = b;
        // Without flag 2 both step counts stay 0, so paint draws no bevel.
        if ((i & 2) != 0) {
            // Flag 32 swaps which passed color is light. PLAIN gets light -2, while RAISED and
            // SUNKEN get light -3.
            if ((i & 32) != 0) {
                this.lightColor = i4;
                this.darkColor = i5;
            } else {
                this.lightColor = i5;
                this.darkColor = i4;
            }
            if ((i & 6) == 6) {
                this.innerLightColor = this.lightColor;
                this.innerDarkColor = this.darkColor;
                this.outerSteps = b;
            } else {
                // inner bevel uses swapped colors
                this.innerLightColor = this.darkColor;
                this.innerDarkColor = this.lightColor;
                // Bevel depth is a third of the width, rounded: width 1 gives 0 steps, 2 gives 1,
                // 5 gives 2.
                this.innerSteps = (byte) ((i2 + 1) / 3);
                this.outerSteps = this.innerSteps;
            }
        }
    }

    public final void paint(Widget widget, Graphics graphics) {
        short s = widget.height;
        short s2 = widget.width;
        int i = this.outerSteps;
        while (true) {
            i--;
            if (i < 0) {
                break;
            }
            // Each outer step draws light on the top and right edges and dark on the bottom and
            // left.
            widget.setPaintColor(graphics, this.lightColor);
            graphics.drawLine(i, i, (s2 - i) - 1, i);
            graphics.drawLine((s2 - 1) - i, i + 1, (s2 - 1) - i, (s - 2) - i);
            widget.setPaintColor(graphics, this.darkColor);
            graphics.drawLine(i, (s - 1) - i, (s2 - 1) - i, (s - 1) - i);
            graphics.drawLine(i, i + 1, i, (s - i) - 2);
        }
        int i2 = this.innerSteps;
        while (true) {
            i2--;
            if (i2 >= 0) {
                widget.setPaintColor(graphics, this.innerLightColor);
                graphics.drawLine((this.thickness - i2) - 1, (this.topInset - i2) - 1, (s2 - this.thickness) + i2, (this.topInset - i2) - 1);
                graphics.drawLine((s2 - this.thickness) + i2, this.topInset - i2, (s2 - this.thickness) + i2, (s - this.thickness) + i2);
                widget.setPaintColor(graphics, this.innerDarkColor);
                graphics.drawLine((this.thickness - i2) - 1, (s - this.thickness) + i2, ((s2 - this.thickness) + i2) - 1, (s - this.thickness) + i2);
                graphics.drawLine((this.thickness - i2) - 1, this.topInset - i2, (this.thickness - i2) - 1, ((s - this.thickness) + i2) - 1);
            } else {
                // Flag 64 paints the four inset strips in place of the ring fill. The side strips
                // span the full height, and the top and bottom strips sit between them, so no
                // corner is painted twice.
                if ((this.flags & 64) != 0) {
                    if (widget.color == -1) {
                        return;
                    }
                    widget.setPaintColor(graphics, -4);
                    graphics.fillRect(0, 0, this.leftInset, s);
                    graphics.fillRect(s2 - this.rightInset, 0, this.rightInset, s);
                    graphics.fillRect(this.leftInset, 0, (s2 - this.leftInset) - this.rightInset, this.topInset);
                    graphics.fillRect(this.leftInset, s - this.bottomInset, (s2 - this.leftInset) - this.rightInset, this.bottomInset);
                    return;
                }
                // A fill color of -1 means no ring fill.
                if (this.fillColor == -1) {
                    return;
                }
                // Rings between the outer and inner bevels get the fill. Thickness 5 with 2 inner
                // and 2 outer steps draws only ring 2; thickness 1 with 1 outer step draws none.
                int i3 = this.thickness - this.innerSteps;
                int i4 = this.outerSteps;
                widget.setPaintColor(graphics, this.fillColor);
                for (int i5 = i3 - 1; i5 >= i4; i5--) {
                    graphics.drawRect(i5, i5, (s2 - (i5 * 2)) - 1, (s - (i5 * 2)) - 1);
                }
                return;
            }
        }
    }
}
