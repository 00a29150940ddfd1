/*
 * Paints a bordered frame, then sizes an inner fill widget to the frame's insets and draws a
 * fillColor rectangle whose width is the tracker's percent of the fill's inner width, all inside a
 * clip pushed for the fill and popped at the end.
 */
import javax.microedition.lcdui.Graphics;

/** A progress bar widget that displays a filled bar based on a ProgressTracker value. */
public final class ProgressBar extends Widget 
{
	public ProgressBar(ProgressTracker progress, BorderStyle frameStyle, BorderStyle fillStyle, int fillColor, int frameColor)
	{
		super(frameStyle);
		fill = new Widget(fillStyle);
		fill.color = frameColor;
		this.fillColor = fillColor;
		progressSource = progress;
	}
	public final void paintContent(Graphics g) {
		super.paintContent(g);
		fill.left = (short)style.leftInset;
		fill.top = (short)style.topInset;
		fill.width = (short)(width - style.leftInset - style.rightInset);
		fill.height = (short)(height - style.topInset - style.bottomInset);
		fill.pushBounds(g);
		fill.paintContent(g);
		try {
			int p = progressSource.getPercent();
			// Scales the percent to pixels: 50 percent of an inner width of 80 gives p = 40.
			// Multiplying before dividing keeps the integer result from rounding down to zero
			// early.
			p = p * (fill.width - fill.style.leftInset - fill.style.rightInset) / 100;
			g.setColor(fillColor);
			g.fillRect(fill.style.leftInset, fill.style.topInset, p, fill.height - fill.style.bottomInset - fill.style.topInset);
		} catch (Throwable t) {}
		popClip(g);
	}
	public ProgressTracker progressSource;

	public int fillColor;
	public Widget fill;
}
